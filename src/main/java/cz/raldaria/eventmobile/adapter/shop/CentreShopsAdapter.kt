package cz.raldaria.eventmobile.adapter.shop

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.StatedRecyclerAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.RealmResults

/**
 * onItemClick receives a shop id, as CentreShopClickListener passes shop.id.
 */
class CentreShopsAdapter(val mActivity: Activity, data: RealmResults<Shop>, val onItemClick: (Int) -> Unit)
    : StatedRecyclerAdapter<Shop>(mActivity.layoutInflater, data) {

    var mFastestTime : Int? = null

    inner class ShopItem(val wrapper: View) : RecyclerView.ViewHolder(wrapper) {
        /**
         * The !! makes creating the holder fail at once if the layout lacks these ids.
         */
        val name = wrapper.findViewById<TextView>(R.id.shopName)!!
        val openingHours = wrapper.findViewById<TextView>(R.id.shopOfficeHours)!!
        val clockImage = wrapper.findViewById<ImageView>(R.id.shopClockImage)!!
    }

}
