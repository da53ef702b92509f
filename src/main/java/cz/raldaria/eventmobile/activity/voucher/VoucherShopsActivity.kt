/*
 * Lists a voucher's branch-office shops on the ShopsActivity screen. initializeData looks up the
 * voucher whose id came in the intent and closes the screen with a toast when none matches.
 * getShops then queries that voucher's linked shops by search term and the requested sort.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.os.Bundle
import android.widget.Toast

import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.SortType
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.Voucher

import io.realm.Case
import io.realm.RealmResults
import io.realm.Sort

import java.text.Normalizer

class VoucherShopsActivity : ShopsActivity() {

    var mVoucher: Voucher? = null

    override fun getShops(target: String, sort: SortType): RealmResults<Shop> {
        // This requires initializeData to have found a voucher. A branch office matches only if
        // its searchCache (provider, name, city, street, zip) contains the accent-stripped term,
        // in any case.
        val branchOffices = mVoucher!!.shopObjects.where().equalTo("type", "branchoffice")
            .contains("searchCache", target.toLowerCase().normalize(), Case.INSENSITIVE)

        // Name sort runs A to Z, and distance sort puts the nearest first; any other sort type
        // keeps the query's own result order.
        return when (sort) {
            SortType.ALPHABETICALLY -> branchOffices.findAll().sort("name")
            SortType.DISTANCE -> branchOffices.findAll().sort("distance", Sort.ASCENDING)
            else -> branchOffices.findAll()
        }

    }

    private fun String.normalize(): String {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // removes, so "plzeň" becomes "plzen".
        return Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    override fun initializeData(savedInstanceState: Bundle?) {
        // Absent extras and an absent key both yield -1, which is treated as no voucher.
        val voucherId = intent.extras?.getInt(Extras.VoucherId.name, -1) ?: -1
        if (voucherId != -1) {
            mVoucher = realm.where(Voucher::class.java).equalTo("id", voucherId).findFirst()
        }
        if (mVoucher == null) {
            Toast.makeText(applicationContext, "Voucher was not found", Toast.LENGTH_LONG).show()
            finish()
        }
        supportActionBar?.title = getString(R.string.title_activity_voucher_shops)
    }
}
