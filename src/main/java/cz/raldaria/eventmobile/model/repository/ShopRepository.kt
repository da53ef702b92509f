/*
 * Thin entry points over Realm writes. Each method that opens the default instance closes it again
 * through use, even when the write fails. The write itself runs in executeTransaction, which
 * blocks the caller until it commits.
 */
package cz.raldaria.eventmobile.model.repository

import android.location.Location

import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.realm.VoucherCategory

import io.realm.Realm
import io.realm.kotlin.where

import unnamed.ShopRelationsUpdateCallable

object ShopRepository {

    fun updateAll(from: Int, to: Int, data: ArrayList<Shop>, location: Location?, onShopAdded: (Int) -> Unit) =
        Realm.getDefaultInstance().use { it.executeTransaction(ShopUpdateAllTransaction(from, to, data, location, onShopAdded)) }

    /**
     * Rebuilds the providers' and the shopping centres' lists of shops.
     */
    fun updateShopRelations() {
        ShopRelationsUpdateCallable.INSTANCE0.call()
        ShopRelationsUpdateCallable.INSTANCE1.call()
    }

    /**
     * Links each category to the shops of its vouchers.
     */
    fun updateCategoryRelations() = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { r ->
            r.where<VoucherCategory>().findAll().forEach { category ->
                val shops = r.where<Voucher>().equalTo("categoryId", category.id).findAll()
                    .flatMap { it.shopObjects }.distinctBy { it.id }
                // Clearing first drops shops whose vouchers left the category; distinctBy keeps
                // one link per shop, so vouchers with shops {1, 2} and {2, 3} give 1, 2, 3.
                category.shops.clear()
                category.shops.addAll(shops)
            }
        }
    }
}
