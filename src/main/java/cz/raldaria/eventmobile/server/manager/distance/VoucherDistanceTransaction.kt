/*
 * Sets each voucher's distance to that of its nearest SHOP-type shop, using values written in the
 * preceding transaction. Vouchers without such shops get 0.
 */
package cz.raldaria.eventmobile.server.manager.distance

import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.model.realm.Voucher

import io.realm.Realm
import io.realm.kotlin.where

object VoucherDistanceTransaction : Realm.Transaction {

    /**
     * Set all vouchers with shop they are related to calculated distance to its nearest shop
     */
    override fun execute(realm: Realm) {
        realm.where<Voucher>()
                .findAll()
                .forEach { voucher ->
                    var distance = 0

                    val shops = voucher.shopObjects
                            .filter { ShopType.SHOP.isEqual(it.type!!) }

                    if (!shops.isEmpty()) {
                        // A null shop distance counts as 0 and wins: distances 300, null and 120
                        // give 0, while 300 and 120 give 120.
                        val nearestShop = shops.minBy { it.distance ?: 0 }
                        distance = nearestShop?.distance ?: 0
                    }
                    voucher.distance = distance
                }
    }
}
