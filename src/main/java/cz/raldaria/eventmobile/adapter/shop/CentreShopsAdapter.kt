/*
 * Binds centre shops from a Realm result set into rows showing the name and today's opening state.
 * For today's weekday it looks up the shop's matching opening-hours entry and takes the message,
 * text colour and clock tint from it; without one it shows the shop's free-form opening-hours
 * text. A tap hands the shop id to onItemClick through CentreShopClickListener.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.StatedRecyclerAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.Day
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.RealmResults
import org.joda.time.DateTime

class CentreShopsAdapter(val mActivity: Activity, data: RealmResults<Shop>, val onItemClick: (Int) -> Unit)
    : StatedRecyclerAdapter<Shop>(mActivity.layoutInflater, data) {

    /**
     * Stays null until a caller sets it, and binding then passes 0 to getHoursInformation.
     */
    var mFastestTime : Int? = null

    inner class ShopItem(val wrapper: View) : RecyclerView.ViewHolder(wrapper) {
        val name = wrapper.findViewById<TextView>(R.id.shopName)!!
        val openingHours = wrapper.findViewById<TextView>(R.id.shopOfficeHours)!!
        val clockImage = wrapper.findViewById<ImageView>(R.id.shopClockImage)!!
    }

    /**
     * Today's opening state, for the fastest travel time (in seconds) when one is known.
     */
    fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions without an item, and holders other than ShopItem, are left untouched.
        val shop = getItem(position) ?: return
        if (holder !is ShopItem) return
        holder.name.text = shop.name
        // Joda's dayOfWeek runs from 1 for Monday to 7 for Sunday; first throws if no Day has that
        // positionInWeek.
        val today = Day.values().first { it.positionInWeek == DateTime.now().dayOfWeek }
        // Day codes are compared ignoring case, and a shop with no entry for today falls to the
        // plain-text branch.
        val hours = shop.openingHours?.find { it.day.equals(today.code, ignoreCase = true) }
        if (hours == null) {
            holder.openingHours.text = shop.openingHoursText ?: ""
        } else {
            val info = hours.getHoursInformation(mFastestTime ?: 0)
            val color = ContextCompat.getColor(mActivity, info.color)
            holder.openingHours.text = mActivity.getString(info.userMessage)
            holder.openingHours.setTextColor(color)
            holder.clockImage.setColorFilter(color)
        }
        holder.wrapper.setOnClickListener(CentreShopClickListener(this, shop))
    }

}
