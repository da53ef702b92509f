/*
 * Rebuilds each voucher category's vouchers list from the vouchers' categoryId, on the default
 * Realm, which is opened and closed around one transaction.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.realm.VoucherCategory
import io.realm.Realm
import io.realm.kotlin.where

object VoucherCategoryRepository {

    /**
     * Links each category to its vouchers, in the category's order.
     */
    fun updateVoucherRelations() = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { r ->
            r.where<VoucherCategory>().findAll().forEach { category ->
                category.vouchers.clear()
                // Sorted ascending, so vouchers with orderCategory 3, 1, 2 are linked as 1, 2, 3.
                category.vouchers.addAll(r.where<Voucher>().equalTo("categoryId", category.id).findAll().sort("orderCategory"))
            }
        }
    }
}
