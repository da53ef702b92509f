/*
 * For every voucher image type, renders a sample sale layout with fixed example values, blurs it,
 * and saves three background variants as PNGs through VoucherImageBlur. Each type goes through the
 * same steps. It builds VoucherData, inflates and fills the layout, then snapshots, blurs twice
 * and saves with the layout's own, a black and a tinted background. After each type, a percentage
 * goes out on the blur's progressPublisher. VoucherImageBlur runs this on the computation
 * scheduler and publishes 1000 when it ends.
 */
package cz.raldaria.eventmobile.util

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.loadBitmapFromView
import cz.raldaria.eventmobile.apetitpiknik.R

import java.util.concurrent.Callable

class RandomImageTypesCallable(private val blur: VoucherImageBlur): Callable<Unit> {

    override fun call() {
        VoucherImageBlur.VoucherImageType.values().forEach { type ->
            val data = when (type) {
                VoucherImageBlur.VoucherImageType.PartnerSaleCz -> VoucherImageBlur.VoucherData(type.id, "25%", "5%", true)
                VoucherImageBlur.VoucherImageType.PartnerSaleGiftCz -> VoucherImageBlur.VoucherData(type.id, "25% + dárek", "dárek", true)
                VoucherImageBlur.VoucherImageType.PartnerGiftCz -> VoucherImageBlur.VoucherData(type.id, "dárek", "dárek", true)
                VoucherImageBlur.VoucherImageType.Sale -> VoucherImageBlur.VoucherData(type.id, "25%", "", true)
                VoucherImageBlur.VoucherImageType.SaleGift -> VoucherImageBlur.VoucherData(type.id, "25% + dárek", "", true)
                VoucherImageBlur.VoucherImageType.Gift -> VoucherImageBlur.VoucherData(type.id, "dárek", "", true)
                VoucherImageBlur.VoucherImageType.PartnerSaleSk -> VoucherImageBlur.VoucherData(type.id, "25%", "5%", false)
                VoucherImageBlur.VoucherImageType.PartnerSaleGiftSk -> VoucherImageBlur.VoucherData(type.id, "25%", "dárek", false)
                VoucherImageBlur.VoucherImageType.PartnerGiftSk -> VoucherImageBlur.VoucherData(type.id, "dárek", "dárek", false)
            }

            // Inflated without a parent, so the view is never attached to a window.
            val view = LayoutInflater.from(blur.context).inflate(R.layout.voucher_item_additional_sale, null)
            val saleView = view.findViewById<View>(R.id.voucherSale) as? TextView
            val giftView = view.findViewById<View>(R.id.saleGift) as? ImageView
            val additionalSaleView = view.findViewById<View>(R.id.voucherAdditionalSale) as? TextView
            val additionalSaleWrapper = view.findViewById<View>(R.id.voucherAdditionalSaleWrapper) as? LinearLayout
            val partnerGiftView = view.findViewById<View>(R.id.partnerSaleGift) as? ImageView

            blur.setUpSale(data.sale, saleView, giftView)
            // Sale, SaleGift and Gift have an empty partnerSale and hide the extra block. The
            // partner types fill it through the same setUpSale gift handling.
            if (data.partnerSale.isNotEmpty()) {
                blur.setUpSale(data.partnerSale, additionalSaleView, partnerGiftView)
                additionalSaleWrapper?.visibility = View.VISIBLE
            } else {
                additionalSaleWrapper?.hide(justGone = false)
            }

            val wrapper = view.findViewById<View>(R.id.salesWrapper) as? LinearLayout

            val firstBitmap = wrapper?.loadBitmapFromView()
            // ScriptIntrinsicBlur allows a radius of at most 25, so a second pass at 25 softens
            // the image further than one pass can.
            val firstBlur = blur.blur(firstBitmap, 25f)
            val blurredBitmap = blur.blur(firstBlur, 25f)
            // A null result, from a missing wrapper or snapshot, is skipped without notice, and
            // that variant's file is not written.
            if (blurredBitmap != null) {
                blur.saveToInternalStorage(blurredBitmap, data.id, VoucherImageBlur.BGType.Normal)
            }

            // The same wrapper is reused; only its background changes between the three snapshots,
            // black here for the Dark file.
            wrapper?.setBackgroundColor(Color.BLACK)
            val darkBitmap = wrapper?.loadBitmapFromView()
            val darkFirstBlur = blur.blur(darkBitmap, 25f)
            val darkBlurBitmap = blur.blur(darkFirstBlur, 25f)
            if (darkBlurBitmap != null) {
                blur.saveToInternalStorage(darkBlurBitmap, data.id, VoucherImageBlur.BGType.Dark)
            }

            // Primary color with alpha 20 out of 255, a faint tint, for the Topped file.
            val newColor = ColorUtils.setAlphaComponent(blur.context.resources.getColor(R.color.colorPrimary), 20)
            wrapper?.setBackgroundColor(newColor)
            val primaryBitmap = wrapper?.loadBitmapFromView()
            val primaryFirstBlur = blur.blur(primaryBitmap, 25f)
            val primaryBlurBitmap = blur.blur(primaryFirstBlur, 25f)
            if (primaryBlurBitmap != null) {
                blur.saveToInternalStorage(primaryBlurBitmap, data.id, VoucherImageBlur.BGType.Topped)
            }

            // Percentage from the type id with integer division. PartnerGiftCz, id 3, gives 3 *
            // 100 / 9 = 33, and id 9 gives 100. This holds only while ids run from 1 to the number
            // of types.
            blur.progressPublisher.onNext(data.id * 100 / VoucherImageBlur.VoucherImageType.values().size)
        }
    }
}
