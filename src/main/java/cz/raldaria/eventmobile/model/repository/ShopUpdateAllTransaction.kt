/*
 * Writes a slice of a shop list into Realm, one index at a time, and reports each index to a
 * callback. Deleted shops lose their stored row. Every other shop is enriched before it is saved:
 * it is linked to its provider and shopping centre rows and given a search string built from the
 * provider name and the address, with accents removed. When a device location is given, it also
 * gets a straight-line distance in metres.
 */
package cz.raldaria.eventmobile.model.repository

import android.location.Location

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Provider
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre

import io.realm.Realm

import java.text.Normalizer

/**
 * Processes data from start to end inclusive, so end must be below data.size. onShopAdded gets every
 * index, deleted shops included.
 */
class ShopUpdateAllTransaction(
    private val start: Int,
    private val end: Int,
    private val data: ArrayList<Shop>,
    private val location: Location?,
    private val onShopAdded: (shopAdded: Int) -> Unit
) : Realm.Transaction {
    override fun execute(realm: Realm) {

        for (index in start..end) {
            val shop = data[index]

            if (Status.DELETED.isEqual(shop.status!!)) {
                realm.where(Shop::class.java).equalTo("id", shop.id).findFirst()?.deleteFromRealm()
            } else {
                // The provider name leads the search text. NFD splits "é" into "e" plus an accent
                // mark, and the regex removes the mark, so "Café Brno" is stored as "Cafe Brno".
                val providerName = if (shop.providerId != null) {
                    // A providerId with no stored provider sets provider to null and leaves the
                    // name empty, so the search text then starts with a space.
                    shop.provider = realm.where(Provider::class.java).equalTo("id", shop.providerId).findFirst()
                    shop.provider?.name ?: ""
                } else ""

                /**
                 * Search text without diacritics
                 */
                shop.searchCache = Normalizer.normalize(
                    providerName
                        .plus(" ").plus(shop.name?:"")
                        .plus(" ").plus(shop.city?:"")
                        .plus(" ").plus(shop.street?:"")
                        .plus(" ").plus(shop.zip?:""),
                    Normalizer.Form.NFD)
                    .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

                /**
                 * Join shopping centre
                 */
                if (shop.shoppingCentreId != null)
                    // An id with no matching centre sets the link to null. A null id leaves any
                    // link the object already carries untouched.
                    shop.shoppingCentre = realm.where(ShoppingCentre::class.java)
                        .equalTo("id", shop.shoppingCentreId)
                        .findFirst()

                /**
                 * Distance
                 */
                if (location != null && shop.longitude != null && shop.latitude != null) {
                    // position must be non-null whenever both coordinates are set, otherwise this
                    // throws.
                    val position = shop.position!!
                    val shopLocation = Location("")
                    shopLocation.latitude = position.latitude
                    shopLocation.longitude = position.longitude
                    // distanceTo returns metres as a Float and toInt drops the fraction, so 1234.9
                    // m is stored as 1234. With no location or coordinates, distance keeps
                    // whatever value the object held.
                    shop.distance = location.distanceTo(shopLocation).toInt()
                }

                realm.copyToRealmOrUpdate(shop)
            }

            // Runs inside the transaction after each write or delete, before execute returns, so
            // the callback tracks progress rather than committed data.
            onShopAdded(index)
        }
    }

}
