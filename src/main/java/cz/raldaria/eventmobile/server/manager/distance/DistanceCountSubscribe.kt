/*
 * Recomputes, for one location, the straight-line distance to every Shop and ShoppingCentre that
 * has both coordinates and stores it on each record, then derives voucher distances from those
 * stored shop distances. A Flowable built from this class runs the work once, emits a single true
 * and completes. The default Realm is closed when the use block ends.
 */
package cz.raldaria.eventmobile.server.manager.distance

import android.location.Location

import com.google.android.gms.maps.model.LatLng

import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.realm.Realm
import io.realm.kotlin.where

import kotlin.io.use

class DistanceCountSubscribe(val location: Location) : FlowableOnSubscribe<Boolean> {

    override fun subscribe(subscriber: FlowableEmitter<Boolean>) {

        // Query all shops calculate their distances
        Realm.getDefaultInstance().use {
            // Shops and centres are written in one transaction that commits before
            // VoucherDistanceTransaction runs, so vouchers read the new shop distances.
            it.executeTransaction({ realm ->
                realm.where<Shop>()
                        .isNotNull("longitude")
                        .isNotNull("latitude")
                        .findAll()
                        .forEach {
                            // distanceTo returns metres as a float, and toInt truncates it, so
                            // 152.8 is stored as 152.
                            val distance = location.distanceTo(it.position!!.toLocation()).toInt()
                            it.distance = distance
                        }

                // Query all shopping centres calculate their distances
                realm.where<ShoppingCentre>()
                        .isNotNull("longitude")
                        .isNotNull("latitude")
                        .findAll()
                        .forEach {
                            val distance = location.distanceTo(it.position.toLocation()).toInt()
                            it.distance = distance
                        }

            })

            // Set nearest shop distance to its related vouchers
            it.executeTransaction(VoucherDistanceTransaction)
        }

        subscriber.onNext(true)
        subscriber.onComplete()
    }
}

/**
 * Copies latitude and longitude into a new Location so distanceTo can take map coordinates.
 */
fun LatLng.toLocation(): Location = Location("").also {
    it.latitude = latitude
    it.longitude = longitude
}
