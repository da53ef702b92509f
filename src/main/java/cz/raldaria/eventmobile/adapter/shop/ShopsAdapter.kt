/*
 * Binds shops from a Realm result set into rows with a map thumbnail, name, address, formatted
 * distance and opening-hours text, on top of FastScrollStatedRecyclerAdapter. A tap reports the
 * shop id to onItemClick through ShopClickListener.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

import cz.raldaria.eventmobile.adapter.FastScrollStatedRecyclerAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.address
import cz.raldaria.eventmobile.common.distance
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.RealmResults

class ShopsAdapter(
        shops: RealmResults<Shop>,
        val mActivity: Activity,
        val onItemClick: (Int) -> Unit
)
    : FastScrollStatedRecyclerAdapter<Shop>(mActivity.layoutInflater, shops) {

    inner class BranchOfficeItem(val wrapper: View)
        : RecyclerView.ViewHolder(wrapper) {

        val mapImage = wrapper.findViewById<ImageView>(R.id.shopMapImage)!!
        val name = wrapper.findViewById<TextView>(R.id.shopName)!!
        val address = wrapper.findViewById<TextView>(R.id.shopAddress)!!
        val distance = wrapper.findViewById<TextView>(R.id.shopDistance)!!
        val openingHours = wrapper.findViewById<TextView>(R.id.shopOpeningHours)!!
    }

    inner class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        /**
         * Positions without an item, and any holder other than BranchOfficeItem, are left as they
         * are.
         */
        val shop = getItem(position) ?: return
        if (holder !is BranchOfficeItem) return
        /**
         * Glide clears any earlier request for the same image view, so a recycled row does not
         * keep loading the previous shop's map.
         */
        Glide.with(mActivity).load(shop.mapImage).into(holder.mapImage)
        holder.name.text = shop.name
        /**
         * Missing street or city become empty strings, while zip is passed on as it is.
         */
        holder.address.text = address(shop.street ?: "", shop.city ?: "", shop.zip)
        /**
         * An unknown distance clears the text, so a recycled row does not keep the previous shop's
         * value.
         */
        holder.distance.text = shop.distance?.let { distance(it) } ?: ""
        holder.openingHours.text = shop.openingHoursText ?: ""
        holder.wrapper.setOnClickListener(ShopClickListener(this, shop))
    }

}
