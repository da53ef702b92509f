/*
 * Fills a fast-scroll RecyclerView with voucher rows and reports row taps as item ids through an
 * Rx subject. Each row is styled by whether the voucher can still be used, whether it is topped,
 * and whether the session may see sale text; otherwise a blurred picture stands in for the sale
 * text. VoucherItemHolder looks up the row's views once, and onBindTypeViewHolder sets every
 * visibility and color on each bind, in both branches, because holders are recycled. setUp swaps
 * the whole list, while updateItem finds one item by id and then changes it or removes it.
 * VoucherItem compares and hashes by id alone, which the id lookups rely on.
 */
package cz.raldaria.eventmobile.adapter.voucher

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.adapter.FastScrollAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.util.VoucherImageBlur

import io.reactivex.subjects.PublishSubject

import java.io.File

class VoucherItemsAdapter(val context: Context, val vouchers: ArrayList<VoucherItem>) : FastScrollAdapter<VoucherItemsAdapter.VoucherItem>(vouchers) {

    /**
     * A PublishSubject delivers only to observers subscribed when onNext runs, so taps made before
     * anyone subscribes are not replayed.
     */
    val actionPublisher = PublishSubject.create<ActionData>()

    /**
     * Gives a section letter only to rows that are not topped, have order 101 and have a title;
     * every other row gets an empty name. Spaces are stripped before the first character is taken,
     * so " café bar" becomes "CAFÉBAR" and then "C".
     */
    override fun getTypeSectionName(position: Int): String {
        val item = data[position]
        if (!item.isTopped && item.order == 101 && item.title.isNotEmpty()) {
            return item.title.toUpperCase().replace(" ", "").substring(0, 1)
        } else {
            return ""
        }
    }

    enum class Action {
        OnClick,
    }

    /**
     * For OnClick, data carries the tapped voucher's id, not its adapter position.
     */
    data class ActionData(val action: Action, val data: Int)

    override fun onBindTypeViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]

        when (holder) {
            is VoucherItemHolder -> {
                holder.name.text = item.title
                holder.nameSecond.text = item.secondTitle

                // setUpSale first hides the gift icon, so a recycled row never keeps the icon from
                // its previous item.
                holder.setUpSale(item.sale, holder.sale, holder.saleGift)

                // The extra sale row is shown only when additionalSale is non-null and non-empty.
                // Inside it, the partner image is loaded with Glide when present and hidden when
                // it is null.
                item.additionalSale?.let {
                    if (it.isNotEmpty()) {
                        holder.setUpSale(it, holder.additionalSale, holder.additionalSaleGift)

                        item.partnerImage?.let {
                            holder.additionalSaleImage.show()
                            Glide.with(context).load(it).into(holder.additionalSaleImage)
                        } ?: run {
                            holder.additionalSaleImage.hide()
                        }

                        holder.additionalSaleWrapper.show()
                    } else {
                        holder.additionalSaleWrapper.hide()
                    }
                } ?: run {
                    holder.additionalSaleWrapper.hide()
                }

                holder.voucherTypeIcon.setImageResource(if (item.hasStore) R.drawable.ic_store else R.drawable.ic_webstore)
                holder.icon.toggle(item.isFavourite, true)
                holder.secondIcon.toggle(item.isVisited, true)

                // Sale text is shown to a session that is not anonymous and is either logged out
                // or in a payment state other than NOT_PAID. An anonymous session sees the blurred
                // picture, and so does a logged-in session whose state is NOT_PAID.
                if (!Session.isAnonymous && (!Session.isLoggedIn || Session.getPaymentState() != PaymentState.NOT_PAID)) {
                    holder.salesBlurred.hide()
                    holder.salesWrapper.show()
                } else {
                    holder.salesWrapper.hide(true)
                    holder.salesBlurred.show()

                    // Pick one of the pre-rendered blurred placeholders; the second set is used for items without Czech shops
                    val blurredImage: Int = ((item.id % 6) + 1).let {
                        // The base number is the id modulo 6, plus one; items without Czech shops
                        // add three to it. Example: id 14 gives 14 % 6 = 2, so the base is 3, and
                        // 6 without Czech shops.
                        if (item.hasCzechShops) it else it + 3
                    }
                    // A topped item uses the topped variant even in dark mode; otherwise dark mode
                    // picks the dark variant.
                    val bgType = if (item.isTopped) VoucherImageBlur.BGType.Topped else if (context.isDarkModeOn()) VoucherImageBlur.BGType.Dark else VoucherImageBlur.BGType.Normal

                    // getDir returns this app's private directory of that name and creates it if
                    // needed. Android prefixes "app_" to the directory name on disk.
                    val directory = ContextWrapper(context.applicationContext).getDir("voucher_images", Context.MODE_PRIVATE)
                    // Example: id 14, with Czech shops, in dark mode, not topped, gives
                    // voucher3_dark.png.
                    val imagePath = File(directory, "voucher${blurredImage}${
                        when(bgType) {
                            VoucherImageBlur.BGType.Normal -> ""
                            VoucherImageBlur.BGType.Dark -> "_dark"
                            VoucherImageBlur.BGType.Topped -> "_topped"
                        }
                    }.png")

                    holder.salesBlurred.setImageURI(Uri.fromFile(imagePath))
                }

                // A used voucher greys out its texts and icons and hides its gifts. This block
                // runs after the extra sale block above, so hiding additionalSaleWrapper here
                // overrides the show from that block.
                if (!item.canUse) {
                    holder.iconUsed.show()
                    holder.sale.hide()

                    holder.sale.setTextColor(context.resources.getColor(R.color.usedVoucher))
                    holder.additionalSaleWrapper.hide()

                    holder.saleGift.hide()
                    holder.additionalSaleGift.hide()

                    val color = context.resources.getColor(R.color.usedVoucher)
                    holder.name.setTextColor(color)
                    holder.nameSecond.setTextColor(color)

                    holder.itemView.setBackgroundColor(context.resources.getColor(R.color.usedVoucherBackground))

                    holder.icon.setColorFilter(color)
                    holder.secondIcon.setColorFilter(color)
                    holder.voucherTypeIcon.setColorFilter(color)
                } else {
                    // Every color is set again here, because a recycled holder may still carry the
                    // grey styling of a used voucher.
                    holder.iconUsed.hide()
                    holder.sale.show()

                    holder.sale.setTextColor(context.resources.getColor(R.color.voucherItemSaleText))

                    holder.name.setTextColor(context.resources.getColor(R.color.textNormal))
                    holder.nameSecond.setTextColor(context.resources.getColor(R.color.textNormal))

                    holder.itemView.setBackgroundColor(context.resources.getColor(R.color.voucherItemBackground))

                    holder.icon.setColorFilter(context.resources.getColor(R.color.eventFavourite))
                    holder.secondIcon.setColorFilter(context.resources.getColor(R.color.eventSuccess))
                    holder.voucherTypeIcon.setColorFilter(context.resources.getColor(R.color.textNormal))
                }

                // Runs after the canUse block, so a usable topped row gets the topped text colors
                // instead of textNormal. A used topped row keeps its grey colors but still shows
                // the topped marker.
                if (item.isTopped) {
                    if (item.canUse) {
                        // Alpha 20 out of 255 is about 8% opacity, so the row gets only a faint
                        // primary-color tint.
                        val topColor = ColorUtils.setAlphaComponent(context.resources.getColor(R.color.colorPrimary), 20)
                        holder.contentWrapper.setBackgroundColor(topColor)
                        holder.name.setTextColor(context.resources.getColor(R.color.textTopped))
                        holder.nameSecond.setTextColor(context.resources.getColor(R.color.textTopped))
                        holder.voucherTypeIcon.setColorFilter(context.resources.getColor(R.color.textTopped))
                    }
                    holder.toppedWrapper.show()
                } else {
                    // Reset to transparent so a recycled holder from a topped row does not keep
                    // the tint.
                    holder.contentWrapper.setBackgroundColor(context.resources.getColor(R.color.transparent))
                    holder.toppedWrapper.hide()
                }


                // The listener is replaced on every bind, so it always sends the id of the item
                // bound last.
                holder.wrapper.setOnClickListener {
                    actionPublisher.onNext(ActionData(Action.OnClick, item.id))
                }
            }
        }
    }

    override fun onCreateTypeViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only for layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false)
        return VoucherItemHolder(view)
    }

    /**
     * Shows these items instead of the current ones.
     */
    fun setUp(items: ArrayList<VoucherItem>) {
        // The copy is made first, so passing in the same list the adapter holds is not emptied by
        // clear() before addAll().
        val newItems = ArrayList(items)
        data.clear()
        data.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Does nothing if no item has this id. An item is removed only when filters are given, the
     * flag is being cleared, and the matching filter is on. For example, un-favouriting while the
     * favourites filter is active removes the row. Used updates are never removed, only changed.
     */
    fun updateItem(type: UpdateType, value: Boolean, id: Int, filters: VouchersActivity.FilterContainer?) {
        data.firstOrNull { it.id == id }?.let { item ->
            val oldIndex = data.indexOf(item)
            if (filters != null && !value && ((type == UpdateType.Favourite && filters.favorites) || (type == UpdateType.Visited && filters.visited))) {
                data.removeAt(oldIndex)
                notifyItemRangeRemoved(oldIndex, 1)
                // Rebinds the rows after the removed one, since their positions moved up by one.
                notifyItemRangeChanged(oldIndex, data.size)
            } else {
                when (type) {
                    UpdateType.Favourite -> getItem(oldIndex).isFavourite = value
                    UpdateType.Visited -> getItem(oldIndex).isVisited = value
                    UpdateType.Used -> getItem(oldIndex).canUse = value
                }
                // Only this row is rebound, and the new flag takes effect through
                // onBindTypeViewHolder.
                notifyItemChanged(oldIndex)
            }
        }
    }

    /**
     * Each value selects which VoucherItem flag updateItem writes: isFavourite, isVisited or
     * canUse.
     */
    enum class UpdateType(){
        Favourite, Visited, Used
    }

    /**
     * The view lookups run once per holder, not on every bind.
     */
    inner class VoucherItemHolder(val wrapper: View) : RecyclerView.ViewHolder(wrapper) {
        val icon: ImageView = wrapper.findViewById(R.id.voucherIcon)
        val secondIcon: ImageView = wrapper.findViewById(R.id.voucherSecondIcon)
        val voucherTypeIcon: ImageView = wrapper.findViewById(R.id.voucherTypeIcon)
        val name: TextView = wrapper.findViewById(R.id.voucherName)
        val nameSecond: TextView = wrapper.findViewById(R.id.voucherNameSecond)
        val sale: TextView = wrapper.findViewById(R.id.voucherSale)
        val saleGift: ImageView = wrapper.findViewById(R.id.saleGift)
        val additionalSale: TextView = wrapper.findViewById(R.id.voucherAdditionalSale)
        val additionalSaleWrapper: LinearLayout = wrapper.findViewById(R.id.voucherAdditionalSaleWrapper)
        val additionalSaleGift: ImageView = wrapper.findViewById(R.id.partnerSaleGift)
        val additionalSaleImage: ImageView = wrapper.findViewById(R.id.voucherAdditionalSaleImage)
        val iconUsed: ImageView = wrapper.findViewById(R.id.voucherUsed)
        val toppedWrapper: LinearLayout = wrapper.findViewById(R.id.toppedWrapper)
        val contentWrapper: View = wrapper.findViewById(R.id.content_wrapper)
        val salesWrapper: LinearLayout = wrapper.findViewById(R.id.salesWrapper)
        val salesBlurred: ImageView = wrapper.findViewById(R.id.salesBlurred)

        /**
         * The text is lowercased and searched for "dárek" or "darček"; on a match those words are
         * removed and the gift icon is shown. For example, "Sleva 10 % + DÁREK" is shown as "sleva
         * 10 % + " with the icon. In that case the whole text stays lowercased.
         */
        fun setUpSale(text: String, textView: TextView, imageView: ImageView) {
            imageView.hide()
            if (text.toLowerCase().contains("dárek") || text.toLowerCase().contains("darček")) {
                textView.text = text.toLowerCase().replace("dárek", "").replace("darček", "")
                imageView.show()
            } else {
                textView.text = text
            }
        }
    }

    data class VoucherItem(
            val id: Int,
            var title: String,
            var secondTitle: String,
            var sale: String,
            var additionalSale: String?,
            var partnerImage: String?,
            var isFavourite: Boolean,
            var isVisited: Boolean,
            var hasCzechShops: Boolean,
            var hasSkShops: Boolean,
            var canUse: Boolean,
            var hasStore: Boolean,
            var isTopped: Boolean,
            var order: Int,
            var occurances: Int) {

        /**
         * Only id is compared, so two items with the same id but different flags are equal. The
         * lookups by id in updateItem depend on this.
         */
        override fun equals(other: Any?): Boolean {
            if (other is VoucherItem) {
                return this.id == other.id
            } else {
                return false
            }
        }

        /**
         * Returns the id, which keeps hashCode consistent with the id-only equals.
         */
        override fun hashCode(): Int {
            return this.id
        }

        /**
         * partnerImage, isTopped, order and occurances are left out of this text.
         */
        override fun toString(): String {
            return "id: $id, " +
                    "title: $title, " +
                    "secondTitle: $secondTitle, " +
                    "sale: $sale, " +
                    "additionalSale: $additionalSale, " +
                    "isFavorite: $isFavourite, " +
                    "isVisited: $isVisited, " +
                    "hasCzechShops: $hasCzechShops, " +
                    "hasSkShops: $hasSkShops, " +
                    "canUse: $canUse, " +
                    "hasStore: $hasStore"
        }

        companion object {
            /**
             * A single shared instance with id -1. With order 101 but an empty title,
             * getTypeSectionName gives it an empty section name.
             */
            val dummy = VoucherItem(
                    id = -1,
                    title = "",
                    secondTitle = "",
                    sale = "",
                    additionalSale = "",
                    partnerImage = null,
                    isFavourite = false,
                    isVisited = false,
                    hasCzechShops = false,
                    hasSkShops = false,
                    canUse = false,
                    hasStore = false,
                    isTopped = false,
                    order = 101,
                    occurances = 1
                    )
        }
    }
}
