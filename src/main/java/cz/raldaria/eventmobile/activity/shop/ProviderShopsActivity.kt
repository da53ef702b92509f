/*
 * Shows only the shops of one provider, chosen by the provider id in the launching intent.
 * initializeData runs from the base onCreate, looks the provider up in Realm and puts its name in
 * the action bar title. getShops then asks that provider for its shops of type SHOP, so search and
 * sort still work. Without an id or a matching provider, the screen shows a toast and finishes
 * before any list is built.
 */
package cz.raldaria.eventmobile.activity.shop

import android.os.Bundle
import android.widget.Toast

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.common.enum_.SortType
import cz.raldaria.eventmobile.model.realm.Provider
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.RealmResults

class ProviderShopsActivity : ShopsActivity() {

    var mProvider: Provider? = null

    /**
     * Called from the base onCreate only after initializeData has found mProvider; without one
     * the screen finishes first.
     */
    override fun getShops(query: String, sort: SortType): RealmResults<Shop> {
        return mProvider!!.findShopsByType(ShopType.SHOP, search = query, sort = sort)
    }

    override fun initializeData(savedInstanceState: Bundle?) {
        // If the extras or the key are missing, the value is -1, so the Realm lookup is skipped
        // and mProvider stays null.
        val providerId = intent.extras?.getInt(Extras.ProviderId.name, -1) ?: -1

        if (providerId != -1) {
            mProvider = realm.where(Provider::class.java).equalTo("id", providerId).findFirst()
        }
        if (mProvider == null) {
            Toast.makeText(applicationContext, "Provider was not found", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The provider name fills the placeholder in the title string.
        supportActionBar?.title = getString(R.string.title_activity_provider_shops, mProvider!!.name)

    }

}
