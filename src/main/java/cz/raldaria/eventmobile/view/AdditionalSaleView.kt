/*
 * Shows a partner-offer banner for a voucher, or hides itself when there is nothing to show.
 * Construction inflates the banner layout into this frame, and the child views are looked up
 * lazily from that inflated root. setFromVoucher is the entry point: it looks up a PartnerBanner
 * through Realm for the current dark-mode setting, sets the offer text, and passes the banner to
 * setSaleData, which applies colors and icons.
 */
package cz.raldaria.eventmobile.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.isDarkModeOn
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.model.realm.Voucher
import io.realm.Realm

class AdditionalSaleView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Root returned by inflate in init; each lazy lookup below caches its first result, so reading
     * one before inflation would keep null for good.
     */
    var view: View? = null

    private val saleImageLeftView: ImageView? by lazy { view?.findViewById<View>(R.id.voucherAdditionalSaleIconLeft) as? ImageView }
    private val saleImageRightView: ImageView? by lazy { view?.findViewById<View>(R.id.voucherAdditionalSaleIconRight) as? ImageView }
    private val saleTextView: TextView? by lazy { view?.findViewById<View>(R.id.voucherAdditionalSaleTextView) as? TextView }

    private val saleWrapper: LinearLayout? by lazy { view?.findViewById<View>(R.id.voucherAdditionalSaleWrapper) as? LinearLayout }

    init {
        setUpViews(context)
    }


    private fun setSaleData(banner: PartnerBanner) {
        // Invalid colors fall back to black text on a white background
        saleTextView?.setTextColor(try { Color.parseColor(banner.textColor) } catch (e: Exception) { Color.BLACK })
        saleWrapper?.setBackgroundColor(try { Color.parseColor(banner.backgroundColor) } catch (e: Exception) { Color.WHITE })
        // Plain let rather than ?.let, so a null icon still reaches loadImageFromUri, which hides
        // that icon.
        banner.iconLeft.let { iconUri ->
            saleImageLeftView?.let { loadImageFromUri(iconUri, it) }
        }
        banner.iconRight.let { iconUri ->
            saleImageRightView?.let { loadImageFromUri(iconUri, it) }
        }
    }

    private fun setUpViews(context: Context) {
        view = LayoutInflater.from(context).inflate(R.layout.additional_sale, this)
    }

    /**
     * A non-null URI makes the ImageView visible and loads it with Glide; null hides it without
     * animation.
     */
    fun loadImageFromUri(iconUri: String?, view: ImageView) {
        iconUri?.let {
            view.visibility = View.VISIBLE
            Glide.with(this).load(iconUri).into(view)
        } ?: kotlin.run { view.hide(false) }
    }

    /**
     * Three outcomes: a null voucher or an empty partnerOffer hides the view, an offer without a
     * banner hides it, and only an offer with a banner fills and shows it; animated affects hiding
     * only.
     */
    fun setFromVoucher(realm: Realm, voucher: Voucher?, animated: Boolean) {
        voucher?.takeIf { !it.partnerOffer.isNullOrEmpty() }?.let {
            val banner = it.getPartnerBanner(realm, context.isDarkModeOn())
            if (banner != null) {
                val text = it.partnerOffer ?: ""
                saleTextView?.text = text
                setSaleData(banner)
                // An earlier voucher without a banner may have hidden this view.
                this.show()
            } else {
                this.hide(animated)
            }
            // Skips the final hide, which is reached only by the null-voucher or empty-offer case.
            return
        }
        this.hide(animated)
    }


}
