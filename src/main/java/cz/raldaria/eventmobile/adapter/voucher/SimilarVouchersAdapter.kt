/*
 * Fills a RecyclerView with cards, one per voucher, each sized to a fraction of the screen width.
 * onCreateViewHolder inflates the card layout and wraps it in ContactItem, and onBindViewHolder
 * fills that holder's views from the voucher at the given position. Favourite and visited flags
 * are read from the activity's realm on each bind, so that realm must be usable while the list is
 * shown. Tapping a card passes the voucher id to the caller's onItemClick callback.
 */
package cz.raldaria.eventmobile.adapter.voucher

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import cz.raldaria.eventmobile.activity.RealmActivity
import cz.raldaria.eventmobile.adapter.RealmRxAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository

class SimilarVouchersAdapter(private val mActivity: RealmActivity, private val data: ArrayList<Voucher>, private val onItemClick: (voucherId: Int) -> Unit) : RealmRxAdapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataItem = data[position]
        if (holder is ContactItem) {
            // A card is 40% of the screen width on tablets and 80% on other devices. For example,
            // a 1080 px wide phone gets 864 px cards. The existing layout params object is changed
            // in place.
            val scaleFactor = if (mActivity.resources.getBoolean(R.bool.is_tablet)) 0.4f else 0.8f
            val width = holder.wrapper.layoutParams
            val windowManager = mActivity.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            width.width = (metrics.widthPixels * scaleFactor).toInt()

            val name = holder.name
            name.text = dataItem.name

            val sale = holder.sale
            val saleGift = holder.saleGift
            var saleText = dataItem.sale ?: ""
            // The gift icon is hidden at the start of each bind because a recycled holder may
            // still show it from an earlier voucher.
            saleGift.hide()

            // A gift offer shows the gift icon instead of the word
            when {
                saleText.toLowerCase().contains("dárek")  ||
                saleText.toLowerCase().contains("darček") -> {
                    // In the gift case, the whole text is lowercased and both words are removed,
                    // so the rest of the text shows in lowercase. Other sale texts keep their
                    // original case.
                    sale.text = saleText.toLowerCase().replace("dárek", "")
                                        .replace("darček", "")
                    saleGift.show()
                }
                else -> sale.text = saleText
            }

            val imgView = holder.image
            // A voucher without an image loads the app logo, so a recycled ImageView never keeps
            // the previous voucher's picture.
            if (dataItem.image == null) {
                Glide.with(mActivity.applicationContext).load(R.drawable.ic_logo).into(imgView)
            } else {
                Glide.with(mActivity.applicationContext).load(dataItem.image).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgView)
            }

            // If either repository has no record for the voucher, that flag counts as false.
            val favourite = VoucherFavouriteRepository.findById(mActivity.realm, dataItem.id)?.value ?: false
            val visited = VoucherVisitedRepository.findById(mActivity.realm, dataItem.id)?.value ?: false

            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            holder.favouriteIcon.visibility = if (favourite) View.VISIBLE else View.INVISIBLE
            holder.visitedIcon.visibility = if (visited) View.VISIBLE else View.INVISIBLE

            val dataItemDistance = dataItem.distance
            if (dataItemDistance != null) {
                holder.distance.visibility = View.VISIBLE
                // A distance of 1000 or more is shown in kilometres with one decimal, so 1530
                // becomes "1.5 km". A smaller distance stays in metres, so 850 becomes "850 m".
                // String.format uses the default locale, so the decimal separator can be a comma.
                holder.distance.text = if (dataItemDistance >= 1000) {
                    String.format("%.1f", dataItemDistance.toFloat() / 1000) + " " + "km"
                } else {
                    dataItemDistance.toString() + " " + "m"
                }
            } else {
                holder.distance.visibility = View.INVISIBLE
            }

            // The listener is set again on each bind, so it refers to the voucher now bound to
            // this holder.
            holder.wrapper.setOnClickListener { onItemClick(dataItem.id) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_similar_voucher, parent, false)
        return ContactItem(view)
    }

    /**
     * Looks up each child view once when the holder is created, so binding does not search the
     * view tree again.
     */
    inner class ContactItem(val wrapper: View) : RecyclerView.ViewHolder(wrapper) {
        val name: TextView = wrapper.findViewById(R.id.similarVoucherName)
        val image: ImageView = wrapper.findViewById(R.id.similarVoucherImage)
        val favouriteIcon: ImageView = wrapper.findViewById(R.id.similarVoucherFavourite)
        val visitedIcon: ImageView = wrapper.findViewById(R.id.similarVoucherVisited)
        val sale: TextView = wrapper.findViewById(R.id.similarVoucherSaleText)
        val saleGift: ImageView = wrapper.findViewById(R.id.similarVoucherSaleGift)
        val distance: TextView = wrapper.findViewById(R.id.similarVoucherDistance)
    }
}
