/*
 * Syncs partners into Realm in one transaction: partners marked DELETED lose their stored row,
 * matched by id, and every other partner is inserted or overwritten by primary key.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Partner

import io.realm.Realm

class PartnerUpdateAllTransaction(private val data: List<Partner>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            if (Status.DELETED.isEqual(it.status!!)) {
                val partner = realm.where(Partner::class.java).equalTo("id", it.id).findFirst()
                // When no stored partner has the id, findFirst gives null and nothing is deleted.
                partner?.deleteFromRealm()
            } else {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
