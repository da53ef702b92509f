/*
 * A Realm transaction that gives each stored shopping centre exactly the stored shops whose
 * shoppingCentreId equals the centre's id, replacing whatever list it held.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre

import io.realm.Realm

/**
 * Rebuilds each shopping centre's list of shops from the shops' shoppingCentreId references.
 */
object ShoppingCenterUpdateShopsRelationsTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        // All centres are rebuilt in this one transaction, so under executeTransaction an
        // exception on any centre rolls back every rebuild.
        realm.where(ShoppingCentre::class.java).findAll().forEach {
            it.shops!!.clear()
            // Only shops already stored are matched, so this must run after shops are saved. A
            // centre with no match ends up empty.
            it.shops!!.addAll(realm.where(Shop::class.java)
                .equalTo("shoppingCentreId", it.id)
                .findAll())
            realm.copyToRealmOrUpdate(it)
        }
    }

}
