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
            val it = data[index]

            if (Status.DELETED.isEqual(it.status!!)) {
                realm.where(Shop::class.java).equalTo("id", it.id).findFirst()?.deleteFromRealm()
            } else {
                // The provider name leads searchCache. NFD followed by stripping combining marks
                // turns "Café" into "Cafe". Null parts leave double spaces between words.
                val providerName = if (it.providerId != null) {
                    it.provider = realm.where(Provider::class.java).equalTo("id", it.providerId).findFirst()
                    // If no provider is stored for providerId, provider stays null and the name is
                    // empty.
                    it.provider?.name ?: ""
                } else ""

                /**
                 * Search text without diacritics
                 */
                it.searchCache = Normalizer.normalize(
                    providerName
                        .plus(" ").plus(it.name?:"")
                        .plus(" ").plus(it.city?:"")
                        .plus(" ").plus(it.street?:"")
                        .plus(" ").plus(it.zip?:""),
                    Normalizer.Form.NFD)
                    .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

                /**
                 * Join shopping centre
                 */
                if (it.shoppingCentreId != null)
                    it.shoppingCentre = realm.where(ShoppingCentre::class.java)
                        .equalTo("id", it.shoppingCentreId)
                        .findFirst()

                /**
                 * Distance
                 */
                if (location != null && it.longitude != null && it.latitude != null) {
                    // position must be non-null whenever latitude and longitude are set, or this
                    // throws.
                    val position = it.position!!
                    val shopLocation = Location("")
                    shopLocation.latitude = position.latitude
                    shopLocation.longitude = position.longitude
                    // distanceTo returns metres as a float, and toInt truncates: 1234.9 becomes
                    // 1234.
                    it.distance = location.distanceTo(shopLocation).toInt()
                }

                realm.copyToRealmOrUpdate(it)
            }

            onShopAdded(index)
        }
    }

}
