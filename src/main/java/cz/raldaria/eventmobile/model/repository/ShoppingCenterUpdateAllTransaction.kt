/*
 * Syncs shopping centres into Realm in one transaction. Centres marked DELETED have their stored
 * row removed by id. All other centres are inserted or overwritten by primary key, after their
 * straight-line distance from the device location is computed when a location is given.
 */
package cz.raldaria.eventmobile.model.repository

import android.location.Location

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.ShoppingCentre

import io.realm.Realm

class ShoppingCenterUpdateAllTransaction(
    private val data: List<ShoppingCentre>,
    private val location: Location?
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            if (Status.DELETED.isEqual(it.status!!)) {
                val shoppingCenter =
                    realm.where(ShoppingCentre::class.java).equalTo("id", it.id).findFirst()
                shoppingCenter?.deleteFromRealm()
            } else {
                if (location != null) {
                    val position = it.position
                    val shoppingCenterLocation = Location("")
                    shoppingCenterLocation.latitude = position.latitude
                    shoppingCenterLocation.longitude = position.longitude
                    // distanceTo gives metres as a Float and toInt truncates it, so 850.7 m
                    // becomes 850. With no location, distance is saved as it arrived.
                    it.distance = location.distanceTo(shoppingCenterLocation).toInt()
                }
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
