/*
 * Forwards a click on a row to the ShopsAdapter's onItemClick callback with the shop's id.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.view.View

import cz.raldaria.eventmobile.model.realm.Shop

class ShopClickListener(private val adapter: ShopsAdapter, private val shop: Shop)  : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.onItemClick(shop.id)
    }
}
