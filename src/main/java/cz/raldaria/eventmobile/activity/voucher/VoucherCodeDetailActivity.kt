/*
 * Shows a voucher's code full-screen: a title, sale text and an optional code image, all read from
 * the launching intent's extras, plus a countdown. onCreate fills the views and scales the image
 * into a square fitted to the display. onPostCreate then hides the action bar at once and the
 * system bars 300 ms later. Each tick from CountDownHandler.tickPublisher rewrites the countdown
 * as mm:ss, and a tick of zero closes the screen.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.getDisplayHeight
import cz.raldaria.eventmobile.adapter.voucher.getDisplayWidth
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.util.CountDownHandler

import io.reactivex.internal.functions.Functions

import kotlin.math.min

class VoucherCodeDetailActivity : RxAppCompatActivity() {

    /**
     * Created along with the activity, so the delayed hide runs on the thread that built it, the
     * main thread.
     */
    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        val layout = findViewById<LinearLayout>(R.id.mContentWrapper)
        // Sticky immersive mode lets a swipe bring the bars back briefly before they hide again.
        // The layout flags keep the content laid out as if the bars were gone, so it does not jump
        // when they reappear.
        layout.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
    }

    /**
     * Read on first use in onCreate; it is null when the extra is absent, and then no image is
     * set.
     */
    private val imageBytes by lazy {
        intent.extras?.getByteArray(Extras.Image.name)
    }

    /**
     * A missing title or sale extra shows as empty text rather than failing.
     */
    private val voucherTitle by lazy {
        intent.extras?.getString(Extras.Title.name) ?: ""
    }

    private val sale by lazy {
        intent.extras?.getString(Extras.Sale.name) ?: ""
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        hide()
    }

    fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // The 300 ms delay lets the action bar hide first, before the status and navigation bars
        // go.
        mHideHandler.postDelayed(mHidePart2Runnable, 300)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_code_detail)

        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = voucherTitle

        val saleText = findViewById<TextView>(R.id.saleText)
        saleText.text = sale

        imageBytes?.let { bytes ->
            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val imageView = findViewById<ImageView>(R.id.barCodeImage)
            // The target box is a square whose side is min(display width, display height) - 40 px,
            // with 100 used for either dimension that is unknown; a 1080x1920 display gives 1040.
            val bitmapHeight = min(getDisplayWidth() ?: 100, getDisplayHeight() ?: 100) - 40
            val bitmapWidth = bitmapHeight

            val originalWidth = bm.width
            val originalHeight = bm.height
            var scaledWidth = bitmapWidth
            var scaledHeight = bitmapHeight
            //scale the image
            Log.v("Pictures", "Width and height are $originalWidth--$originalHeight")
            // The longer side is fitted to the box and the other side is scaled by the same ratio.
            // A 500x250 image in a 1040 box gives ratio 0.4808 and height 250 / 0.4808 = 520, so
            // 1040x520. A square image skips both branches and fills the box. Images smaller than
            // the box are enlarged.
            if (originalWidth > originalHeight) {
                val ratio = originalWidth.toFloat() / bitmapWidth
                val yratio = originalHeight / ratio
                scaledWidth = bitmapWidth
                scaledHeight = yratio.toInt()
            } else if (originalHeight > originalWidth) {
                val ratio = originalHeight.toFloat() / bitmapHeight
                val xratio = originalWidth / ratio
                scaledHeight = bitmapHeight
                scaledWidth = xratio.toInt()
            }
            Log.v("Pictures", "after scaling Width and height are $scaledWidth--$scaledHeight")

            val newBitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true)
            // Only the scaled copy is shown from here on, so the original's pixel memory is
            // released, unless the scaler handed back the original itself (already at that size).
            if (newBitmap != bm) bm.recycle()
            imageView.setImageBitmap(newBitmap)
        }

        // This button and onBackPressed both simply finish the activity.
        findViewById<LinearLayout>(R.id.backButton).setOnClickListener { finish() }

        CountDownHandler.tickPublisher
            .bindOutOnMain(this)
            .subscribe({
                           // Tick values are treated as milliseconds left; zero ends the countdown
                           // by closing this screen.
                           if (it != 0L) {
                               val countDownTextView = findViewById<TextView>(R.id.countDownText)
                               val secondsInMilli: Long = 1000

                               // 125000 ms becomes 125 s, which is 2 min and 5 s, shown as
                               // "02:05". Leftover milliseconds are dropped, and minutes above 99
                               // print with more digits.
                               val elapsedSeconds = (it / secondsInMilli).toInt()
                               val elapsedMinutes = elapsedSeconds / 60
                               val elapsedSecondsFixed = elapsedSeconds - (elapsedMinutes * 60)

                               var text = ""
                               text += if (elapsedMinutes < 10) "0" else ""
                               text += elapsedMinutes.toString() + ":"
                               text += if (elapsedSecondsFixed < 10) "0" else ""
                               text += elapsedSecondsFixed.toString()

                               countDownTextView.text = text
                           } else {
                               finish()
                           }

                       }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
    }

    enum class Extras {
        Image, Title, Sale
    }
}
