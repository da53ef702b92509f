/*
 * Shows shops from a plain list as rows with a map image, name, address, distance and opening
 * hours, implementing FastScrollAdapter's type-level create, bind and section-name hooks. Unlike
 * ShopsAdapter, it hides the distance and opening-hours views when a value is missing, and it
 * falls back to a bundled map image. It also calls onItemClick with the shop id straight from a
 * lambda.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.raldaria.eventmobile.adapter.FastScrollAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.address
import cz.raldaria.eventmobile.common.distance
import cz.raldaria.eventmobile.model.realm.Shop

class VoucherShopsAdapter(
        shops: ArrayList<Shop>,
        private val mActivity: Activity,
        private val onItemClick: (Int) -> Unit
)
    : FastScrollAdapter<Shop>(shops) {

    inner class BranchOfficeItem(val wrapper: View)
        : RecyclerView.ViewHolder(wrapper) {

        val mapImage = wrapper.findViewById<View>(R.id.shopMapImage) as ImageView
        val name = wrapper.findViewById<View>(R.id.shopName) as TextView
        val address = wrapper.findViewById<View>(R.id.shopAddress) as TextView
        val distance = wrapper.findViewById<View>(R.id.shopDistance) as TextView
        val openingHours = wrapper.findViewById<View>(R.id.shopOpeningHours) as TextView
    }

    override fun onCreateTypeViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_shop, parent, false)
        return BranchOfficeItem(view)
    }

    override fun onBindTypeViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val shop = data[position]

        if (holder is BranchOfficeItem) {

            holder.name.text = shop.name
            // Missing address parts become empty strings, so address never receives
            // null.
            holder.address.text = address(shop.street ?: "", shop.city ?: "", shop.zip ?: "")

            // The view is hidden rather than blanked when the distance is unknown, and each bind
            // sets visibility again because rows are recycled.
            if (shop.distance != null) {
                holder.distance.visibility = View.VISIBLE
                holder.distance.text = distance(shop.distance!!)
            } else {
                holder.distance.visibility = View.GONE
            }

            // Null and empty text are both treated as missing and hide the view.
            if (shop.openingHoursText == null || shop.openingHoursText!!.isEmpty()) {
                holder.openingHours.visibility = View.GONE
            } else {
                holder.openingHours.visibility = View.VISIBLE
                holder.openingHours.text = shop.openingHoursText
            }

            // Without a map URL the bundled placeholder is set, which also replaces the image a
            // recycled row showed before.
            if (shop.mapImage == null) {
                holder.mapImage.setImageResource(R.mipmap.map_image)
            } else {
                Glide.with(mActivity).load(shop.mapImage).into(holder.mapImage)
            }

            // The lambda captures this bind's shop, so a recycled row reports the shop it
            // currently shows.
            holder.wrapper.setOnClickListener { onItemClick(shop.id) }
        }
    }

    override fun getTypeSectionName(position: Int): String {
        // The fast-scroll section is the name's first character, for example "Bistro" gives "B";
        // the name must be non-null and non-empty.
        return data[position].name!!.substring(0, 1)
    }

}
