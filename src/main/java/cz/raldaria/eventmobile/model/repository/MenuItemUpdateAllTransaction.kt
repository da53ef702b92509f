/*
 * Syncs menu items into Realm in one transaction: items marked DELETED have their stored row
 * removed by id, and every other item is inserted or overwritten by primary key.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.MenuItem

import io.realm.Realm

class MenuItemUpdateAllTransaction(private val data: List<MenuItem>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            if (Status.DELETED.isEqual(it.status!!)) {
                val menuItem = realm.where(MenuItem::class.java).equalTo("id", it.id).findFirst()
                // findFirst gives null when no stored row has the id, so deleting an unknown item
                // does nothing.
                menuItem?.deleteFromRealm()
            } else {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
