package cz.raldaria.eventmobile.adapter.shop

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.FastScrollStatedRecyclerAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.RealmResults

/**
 * onItemClick receives a shop id, as ShopClickListener passes shop.id.
 */
class ShopsAdapter(
        shops: RealmResults<Shop>,
        val mActivity: Activity,
        val onItemClick: (Int) -> Unit,
        extra: Int?,
        flags: Int
)
    : FastScrollStatedRecyclerAdapter<Shop>(mActivity.layoutInflater, shops) {

    inner class BranchOfficeItem(val wrapper: View)
        : RecyclerView.ViewHolder(wrapper) {

        /**
         * The !! makes creating the holder fail at once if the layout lacks these ids.
         */
        val mapImage = wrapper.findViewById<ImageView>(R.id.shopMapImage)!!
        val name = wrapper.findViewById<TextView>(R.id.shopName)!!
        val address = wrapper.findViewById<TextView>(R.id.shopAddress)!!
        val distance = wrapper.findViewById<TextView>(R.id.shopDistance)!!
        val openingHours = wrapper.findViewById<TextView>(R.id.shopOpeningHours)!!
    }

    /**
     * These holders bind no child views and only wrap the given view.
     */
    inner class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
