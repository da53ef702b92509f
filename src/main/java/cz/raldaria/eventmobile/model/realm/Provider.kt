/*
 * Stores a provider as a Realm object that Gson maps through its exposed fields, and queries the
 * shops it owns. findShopsByType narrows the provider's own shop list by type, then optionally
 * drops one shop id and filters by search text without diacritics, and finally sorts the results
 * or leaves them unsorted.
 */
package cz.raldaria.eventmobile.model.realm

import com.google.gson.annotations.Expose

import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.common.enum_.SortType

import io.realm.Case
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.Ignore

import java.text.Normalizer

open class Provider : RealmObject() {

    @Expose
    open var www: String? = null

    @Expose
    open var id: Int = 0

    @Ignore
    @Expose
    open var status: String? = null

    @Expose
    open var logo: String? = null

    @Expose
    open var street: String? = null

    @Expose
    open var zip: String? = null

    @Expose
    open var description: String? = null

    @Expose
    open var city: String? = null

    @Expose
    open var name: String? = null

    open var shops: RealmList<Shop>? = null

    /**
     * Starts every text field empty and the shop list non-null, which findShopsByType relies on
     * when it dereferences shops.
     */
    init {
        name = ""
        status = ""
        www = ""
        logo = ""
        description = ""
        street = ""
        city = ""
        zip = ""
        shops = RealmList()
    }

    fun findShopsByType(type: ShopType, excludeId: Int? = null, search: String? = null, sort: SortType? = null): RealmResults<Shop> {
        // Each filter call below changes this same RealmQuery in place, so the optional steps need
        // no reassignment.
        val shops = shops!!.where()
                .equalTo("type", type.type)

        excludeId?.also {
            shops.notEqualTo("id", it)
        }

        // For example, "Café" becomes "café", NFD splits é into e plus a combining accent, and the
        // regex drops the accent, leaving "cafe".
        search?.also {
            // lower-case the search text and strip its diacritics
            val cleanSearch = Normalizer.normalize(it.toLowerCase(), Normalizer.Form.NFD)
                    .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            // Matched in any case against searchCache, which holds the provider, name, city,
            // street and zip without diacritics.
            shops.contains("searchCache", cleanSearch, Case.INSENSITIVE)
        }

        // ALPHABETICALLY uses Realm's default ascending order; a null sort falls through to
        // unsorted results.
        sort?.apply {
            when (this) {
                SortType.ALPHABETICALLY -> {
                    return shops.findAll().sort("name")
                }
                SortType.DISTANCE -> {
                    return shops.findAll().sort("distance", Sort.ASCENDING)
                }
            }
        }

        return shops.findAll()
    }
}
