/*
 * Blurs bitmaps with RenderScript, saves them as PNG files in the app's private voucher_images
 * directory, and fills sale labels for voucher layouts. createRandomImageTypes starts
 * RandomImageTypesCallable on the computation scheduler. The callable calls blur, setUpSale and
 * saveToInternalStorage for each image type and reports percentages on progressPublisher.
 * Subscribers receive 1000 when the work ends, whether it succeeded or failed.
 */
package cz.raldaria.eventmobile.util

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.apetitpiknik.R

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VoucherImageBlur(val context: Context) {

    /**
     * A PublishSubject does not replay, so a listener must subscribe before the work starts to see
     * its progress. Values up to 100 are percentages; 1000 marks completion.
     */
    val progressPublisher = PublishSubject.create<Int>()

    fun blur(bitmap: Bitmap?, bitmapRadius: Float): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val outputBitmap = Bitmap.createBitmap(bitmap)
        // A fresh RenderScript context is created and destroyed on every call, so each pass pays
        // the full setup cost.
        val renderScript = RenderScript.create(context)
        val tmpIn = Allocation.createFromBitmap(renderScript, bitmap)
        val tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap)
        // U8_4 is the four-byte-per-pixel element, matching ARGB_8888 bitmaps.
        val theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        theIntrinsic.setRadius(bitmapRadius)
        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)
        tmpOut.copyTo(outputBitmap)
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        renderScript.destroy()

        return outputBitmap
    }

    fun saveToInternalStorage(bitmapImage: Bitmap, voucherId: Int, type: BGType) {
        val cw = ContextWrapper(context)
        val directory = cw.getDir("voucher_images", Context.MODE_PRIVATE)

        val postfix = when (type) {
            BGType.Normal -> ""
            BGType.Dark -> "_dark"
            BGType.Topped -> "_topped"
        }
        // For example, id 3 with Dark gives voucher3_dark.png; an existing file of that name is
        // overwritten.
        val path = File(directory, "voucher${voucherId}${postfix}.png")

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(path)
            // PNG is lossless, so the quality argument has no effect.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    fun setUpSale(sale: String,  saleView: TextView?, giftView: ImageView?) {
        // The gift icon starts hidden and is shown only when the sale text names a gift.
        giftView?.hide(justGone = false)
        var cleanedSale = sale
        // The check is case-insensitive, and the shown text is lowercased when a gift word is
        // found. For example, "25% + dárek" is shown as "25% + " with the tinted gift icon; other
        // text keeps its case.
        if (sale.toLowerCase().contains("dárek") || sale.toLowerCase().contains("darček")) {
            cleanedSale = sale.toLowerCase().replace("dárek", "").replace("darček", "")
            saleView?.text = cleanedSale
            giftView?.setColorFilter(
                context.resources.getColor(R.color.voucherItemSaleText)
            )
            giftView?.visibility = View.VISIBLE
        } else {
            saleView?.text = cleanedSale
        }
    }

    /**
     * Renders and stores the blurred sale images in the background; progress 1000 means done.
     */
    fun createRandomImageTypes() {
        // The error branch also sends 1000, so a listener waiting for completion is released on
        // failure too.
        Observable.fromCallable(RandomImageTypesCallable(this))
            .subscribeOn(Schedulers.computation())
            .subscribe({ progressPublisher.onNext(1000) }, { error ->
                Log.e("VoucherImageBlur", "blurred images not made", error)
                progressPublisher.onNext(1000)
            })
    }

    //CZ 1-3, SK 7-9
    enum class VoucherImageType(val id: Int) { PartnerSaleCz(1), PartnerSaleGiftCz(2), PartnerGiftCz(3),
        Sale(4), SaleGift(5), Gift(6),
        PartnerSaleSk(7), PartnerSaleGiftSk(8), PartnerGiftSk(9) }
    /**
     * Selects the file suffix in saveToInternalStorage: none, _dark or _topped.
     */
    enum class BGType { Normal, Dark, Topped }

    /**
     * Sample values for one rendered image; id also becomes the file-name id and the progress
     * numerator.
     */
    data class VoucherData(val id: Int, val sale: String, val partnerSale: String, val hasCzechShops: Boolean)
}
