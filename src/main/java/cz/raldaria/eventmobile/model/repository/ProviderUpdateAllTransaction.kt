/*
 * Saves providers into Realm in one transaction, inserting or overwriting by primary key.
 * Providers marked DELETED are skipped but never removed, so an already stored row stays.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Provider

import io.realm.Realm

class ProviderUpdateAllTransaction(private val data: List<Provider>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            if (!Status.DELETED.isEqual(it.status!!)) {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
