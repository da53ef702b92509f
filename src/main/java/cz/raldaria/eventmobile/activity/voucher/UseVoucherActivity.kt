/*
 * Shows a voucher for redemption: it loads the Voucher from Realm by an id taken from saved state
 * or the launching intent, fills in its title, name, sale text and code, and keeps the window in
 * secure fullscreen. The code appears as a base64 image, as plain text, or not at all. A countdown
 * runs on the timer shared through CountDownHandler: startCountdown starts it, and the tick
 * subscription made in onResume updates the label and closes the activity with RESULT_OK when it
 * reaches zero. The remaining milliseconds are saved on recreation, and the Realm instance is
 * closed in onDestroy.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.realm.Voucher.VoucherUses
import cz.raldaria.eventmobile.util.CountDownHandler
import cz.raldaria.eventmobile.view.animateHeightChange

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_use_voucher.*

class UseVoucherActivity : RxAppCompatActivity() {

    // Enum names are the bundle keys for both the launching intent and the saved state;
    // VoucherTimeLimit holds seconds in the intent but milliseconds in saved state.
    enum class Extras {
        VoucherId,
        VoucherCodeType,
        VoucherCodeData,
        VoucherTimeLimit
    }

    // Default countdown length in milliseconds (25 s), used when the intent has no limit.
    private val TIMER_START_TIME = 25000L

    // Ticks from the shared timer are ignored until this activity has started its own countdown.
    private var countDownStarted : Boolean = false

    private val mHideHandler = Handler()

    // Remaining time in milliseconds; it is updated on every tick and saved, so a recreated
    // activity resumes the countdown instead of restarting it.
    private var mCurrentTime = TIMER_START_TIME

    // Posted by hide: switches the content to sticky immersive fullscreen with the status and
    // navigation bars hidden.
    private val mHidePart2Runnable = Runnable {
        mContentWrapper.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LOW_PROFILE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private val mShowPart2Runnable = Runnable {
        supportActionBar?.show()
    }

    // Missing extras give type 0 and empty data, which fall into the branch that hides both code
    // views.
    private val mCodeType: Int by lazy { intent.extras?.getInt(Extras.VoucherCodeType.name, 0) ?: 0 }
    private val mCodeData: String by lazy { intent.extras?.getString(Extras.VoucherCodeData.name) ?: "" }

    private lateinit var mVoucher: Voucher

    private val realm : Realm by lazy { Realm.getDefaultInstance() }

    // Truncates to whole seconds and pads both parts to two digits, e.g. 95500 ms gives 95 s,
    // which is 1 minute and 35 seconds, so "01:35"; minutes above 99 simply print more digits.
    private fun formatMillis(millis: Long): String {
        val seconds = (millis/1000).toInt()
        val minutes = seconds / 60
        val remainSeconds = seconds - (minutes * 60)
        var text = if (minutes < 10) "0" else ""
        text += minutes.toString() + ":"
        text += if (remainSeconds < 10) "0" else ""
        return StringBuilder(text).append(remainSeconds.toString()).toString()
    }

    // Sale text that starts with a digit gets the sale_cupon string and a space in front (for
    // "20%", that label plus " 20%"); other text is returned unchanged, and a null sale gives an
    // empty string.
    private fun getVoucherSale(): String  {
        if (mVoucher.sale?.isEmpty() == false) {
            if (mVoucher.sale?.get(0)?.isDigit() == true) {
                return getString(R.string.sale_cupon) + " " + mVoucher.sale
            }
        }
        return mVoucher.sale ?: ""
    }

    // Hides the action bar at once, drops any pending show runnable so it cannot bring the bar
    // back, and applies the fullscreen flags 300 ms later.
    private fun hide() {
        supportActionBar?.hide()
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, 300)
    }

    // Back finishes with RESULT_OK, the same as the lock button.
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }

        // Saved state wins only when it holds a nonzero voucher id, and its time is already in
        // milliseconds.
        val voucherId = if (savedInstanceState != null && savedInstanceState.getInt(Extras.VoucherId.name, 0) != 0) {
            mCurrentTime = savedInstanceState.getLong(Extras.VoucherTimeLimit.name, TIMER_START_TIME)
            savedInstanceState.getInt(Extras.VoucherId.name)
        } else {
            // The intent limit is in seconds, e.g. 30 becomes 30000 ms; the 25000 ms default
            // returned for a missing key is already in milliseconds, so it is left as it is.
            mCurrentTime = intent.extras?.getLong(Extras.VoucherTimeLimit.name, TIMER_START_TIME)
                    ?: 1000L
            if (mCurrentTime != TIMER_START_TIME) {
                mCurrentTime *= 1000L // convert seconds to millis
            }
            intent.extras?.getInt(Extras.VoucherId.name) ?: 0
        }

        // With no matching voucher the activity finishes before any layout is set, so nothing
        // below runs.
        mVoucher = realm
            .where(Voucher::class.java)
            .equalTo("id", voucherId)
            .findFirst() ?: run {
            finish()
            return
        }
        setContentView(R.layout.activity_use_voucher)

        // FLAG_SECURE keeps the voucher screen out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // SHOP is checked before ESHOP; a voucher with neither shop type uses the same strings as
        // SHOP.
        val title: String =
            if (mVoucher.hasShopWithType(ShopType.SHOP)) {
                if (mVoucher.isInfinite()) {
                    getString(R.string.title_use_voucher_display)
                } else {
                    getString(R.string.title_use_voucher_display_immediately)
                }
            } else if (mVoucher.hasShopWithType(ShopType.ESHOP)) {
                if (mVoucher.isInfinite()) {
                    getString(R.string.title_use_voucher_display_eshop)
                } else {
                    getString(R.string.title_use_voucher_display_immediately_eshop)
                }
            } else {
                if (mVoucher.isInfinite()) {
                    getString(R.string.title_use_voucher_display)
                } else {
                    getString(R.string.title_use_voucher_display_immediately)
                }
            }

        mUseVoucherImmediately.text = title
        mUseVoucherLockName.text = mVoucher.name
        mUseVoucherLockSale.text = getVoucherSale()

        voucherAdditionalSale.setFromVoucher(realm, mVoucher, true)

        // A uses value of 0 means single use; multi-use vouchers get the description hidden.
        val uses: VoucherUses =
            if (mVoucher.uses == 0) {
                VoucherUses.OnlyOnce
            } else {
                VoucherUses.MultipleTimes
            }

        when(uses) {
            VoucherUses.MultipleTimes -> {
                mUseVoucherDescription.hide(false)
            }
            else -> {}
        }

        // Type 3 is a base64 image in a data URI, and only the part after the first comma is
        // decoded; without a comma indexOf gives -1, so the whole string is decoded. Invalid
        // base64 throws, and the catch shows the error text instead.
        if (mCodeType == 3 && !mCodeData.isEmpty()) {
            try {
                // mCodeData: data:image/png;base64,1234567890
                // convert to: 1234567890
                val imageBase64 = mCodeData.substring(mCodeData.indexOf(",") + 1)
                val image = Base64.decode(imageBase64, Base64.DEFAULT)
                barCodeImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.size))
                // A tap opens the detail screen with the raw decoded bytes, the voucher name and
                // the sale text.
                barCodeView.setOnClickListener {
                    val title = mVoucher.name ?: ""
                    val sale = getVoucherSale()
                    val intent = Intent(this, VoucherCodeDetailActivity::class.java)
                    intent.putExtra(VoucherCodeDetailActivity.Extras.Image.name, image)
                    intent.putExtra(VoucherCodeDetailActivity.Extras.Title.name, title)
                    intent.putExtra(VoucherCodeDetailActivity.Extras.Sale.name, sale)
                    startActivity(intent)
                }
                barCodeView.visibility = View.VISIBLE
                textCodeWrapper.hide(false)
            } catch (ex: Exception) {
                textCode.text = getString(R.string.error_barcode)
                barCodeView.hide(false)
                textCodeWrapper.visibility = View.VISIBLE
            }
        } else if (!mCodeData.isEmpty()) {
            barCodeView.hide(false)
            textCode.text = mCodeData
            textCodeWrapper.visibility = View.VISIBLE
        } else {
            barCodeView.hide(false)
            textCodeWrapper.hide(false)
        }

        mUseVoucherLockButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // For infinite vouchers the header takes its final height at once, the overlay is hidden
        // and the countdown starts right away.
        if (mVoucher.isInfinite()) {
            val layoutParams = mUseVoucherHeader.layoutParams
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.use_voucher_header)
            mUseVoucherHeader.layoutParams = layoutParams
            overlay.hide(false)

            // With no time left, no timer is started and the label is hidden, so ticks never close
            // this screen.
            if (mCurrentTime > 0) {
                startCountdown(mCurrentTime)
            } else {
                mUseVoucherLockCountdown.hide(false)
            }
        } else {
            // The header starts at 75% of the screen height (1920 px gives 1440) and, after 3 s,
            // shrinks to its normal height over 1000 ms; the two callbacks passed to
            // animateHeightChange fade the overlay and start the countdown.
            val startHeightInPx = (resources.displayMetrics.heightPixels * 0.75f).toInt()

            // Set layout to max available height
            val layoutParams = mUseVoucherHeader.layoutParams
            layoutParams.height = startHeightInPx
            mUseVoucherHeader.layoutParams = layoutParams

            mUseVoucherHeader.postDelayed({
                mUseVoucherHeader.animateHeightChange(
                    startHeightInPx,
                    resources.getDimensionPixelSize(R.dimen.use_voucher_header),
                    {
                        overlay.fadeOut(1000)
                    },
                    {
                        if (mCurrentTime > 0) {
                            startCountdown(mCurrentTime)
                        } else {
                            mUseVoucherLockCountdown.hide(false)
                        }
                    },
                    1000
                )
            }, 3000)
        }
    }

    // The managed mVoucher must not be read once this Realm instance is closed.
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

        // Subscribes on each resume to the shared timer's ticks, read as remaining milliseconds; a
        // tick of 0 finishes with RESULT_OK.
        CountDownHandler
            .tickPublisher
            .bindOutOnMain(this)
            .subscribe(
                { tick ->
                    if (countDownStarted) {
                        if (tick == 0L) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            mCurrentTime = tick
                            mUseVoucherLockCountdown.text = formatMillis(tick)
                        }
                    }
                }
            )
    }

    // Stores the remaining milliseconds, not seconds, together with the voucher id for recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(Extras.VoucherTimeLimit.name, mCurrentTime)
        outState.putInt(Extras.VoucherId.name, mVoucher.id)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        hide()
    }

    // The timer lives in CountDownHandler, so any timer already running there is cancelled before
    // a new one with a 1000 ms interval starts; the flag then lets its ticks through.
    private fun startCountdown(value : Long) {
        mUseVoucherLockCountdown.text = formatMillis(value)
        Log.e(CountDownHandler::class.java.name, "Starting timer: $value")
        CountDownHandler.timer?.cancel()
        CountDownHandler.timer = CountDownHandler.createTimer(value, 1000)
        CountDownHandler.timer?.start()
        countDownStarted = true
    }

    companion object {
        @JvmStatic
        fun startingIntent(
            context: Context,
            voucherId: Int,
            timeLimit: Int,
            codeType: Int,
            codeData: String
        ): Intent {
            // The seconds limit is stored as a Long because onCreate reads it with getLong, which
            // would not see an Int extra.
            return Intent(context, UseVoucherActivity::class.java).apply {
                putExtra(Extras.VoucherId.name, voucherId)
                putExtra(Extras.VoucherTimeLimit.name, timeLimit.toLong())
                putExtra(Extras.VoucherCodeType.name, codeType)
                putExtra(Extras.VoucherCodeData.name, codeData)
            }
        }
    }
}
