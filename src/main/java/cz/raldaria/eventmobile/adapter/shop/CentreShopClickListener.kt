/*
 * Forwards a click on a row to the adapter's onItemClick callback with the bound shop's id.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.view.View

import cz.raldaria.eventmobile.model.realm.Shop

class CentreShopClickListener(private val adapter: CentreShopsAdapter, private val shop: Shop)  : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.onItemClick(shop.id)
    }
}
