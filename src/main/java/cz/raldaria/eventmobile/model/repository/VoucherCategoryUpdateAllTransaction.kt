/*
 * Applies a batch of voucher categories in one transaction. An item with DELETED status removes
 * the stored category with its id, and any other item is inserted or overwrites the stored one
 * with the same primary key.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.VoucherCategory

import io.realm.Realm

class VoucherCategoryUpdateAllTransaction(private val data: List<VoucherCategory>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            if (Status.DELETED.isEqual(it.status)) {
                realm.where(VoucherCategory::class.java).equalTo("id", it.id).findFirst()?.deleteFromRealm()
            } else {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
