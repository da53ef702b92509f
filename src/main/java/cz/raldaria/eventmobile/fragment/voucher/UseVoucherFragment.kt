/*
 * Shows a bottom sheet that lets the user redeem a voucher stored in Realm, found by the id passed
 * in the fragment arguments. setupDialog styles the sheet and picks a looping video by the
 * voucher's shop type, then holds the use button disabled for a three-second countdown. A press
 * may first open a one-time confirmation dialog per shop type. Confirming, or pressing when no
 * confirmation is needed, switches the button to Processing and sends the use request through
 * Retrofit and RxJava. Success opens the use screen for a result, and failures are mapped by HTTP
 * status to logout, token refresh, error dialogs or bounded retries. The fragment's Realm instance
 * backs every voucher lookup and is closed, along with the pending request, in onDestroy.
 */
package cz.raldaria.eventmobile.fragment.voucher

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.GsonBuilder

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.activity.voucher.UseVoucherActivity
import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.isDarkModeOn
import cz.raldaria.eventmobile.adapter.voucher.openSimpleDialog
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.common.getCurrentVersion
import cz.raldaria.eventmobile.common.enum_.HttpStatusCode
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.UserApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.ErrorMessage
import cz.raldaria.eventmobile.server.model.user.UseVoucherBodyModel
import cz.raldaria.eventmobile.server.model.user.UseVoucherResponseModel
import cz.raldaria.eventmobile.view.AdditionalSaleView
import cz.raldaria.eventmobile.view.custom.TextureVideoView
import cz.raldaria.eventmobile.view.dialog.FirstUseDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_use_coupon.view.*

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The sheet content is built in setupDialog and kept in mContentView, so every later button update
 * dereferences it with !!.
 */
class UseVoucherFragment : BottomSheetDialogFragment() {

    /**
     * The names of the enum constants serve as Bundle keys, and VoucherId.name is the key for the
     * voucher id in both the arguments and the saved state.
     */
    enum class Arguments {
        VoucherId
    }

    /**
     * Null until setupDialog inflates the layout, so setUseVoucherButton throws if it is called
     * earlier.
     */
    var mContentView: View? = null
    /**
     * Set in onCreate, and force-unwrapped by the Realm query, the request and the result intent.
     */
    var mVoucherId: Int? = null
    /**
     * Holds only the latest request subscription: each retry overwrites it, and onDestroy disposes
     * whatever is stored.
     */
    var mDisposable: Disposable? = null

    /**
     * The cast runs on first access and throws ClassCastException if the host activity is not a
     * BaseActivity.
     */
    val parentActivity: BaseActivity by lazy {
        activity as BaseActivity
    }

    /**
     * Created once and reused; setupDialog subscribes to its firstUseSubject to decide between
     * sending the request and dismissing the sheet.
     */
    val confirmDialog: FirstUseDialog by lazy {
        FirstUseDialog(parentActivity)
    }

    /**
     * Opened lazily on first use and closed in onDestroy; all voucher reads and the local use
     * update go through this instance.
     */
    val realm: Realm by lazy {
        Realm.getDefaultInstance()
    }

    /**
     * Evaluated once; a missing record gives null, and every use goes through a safe call, so the
     * sheet still opens with the default SHOP styling.
     */
    val voucher: Voucher? by lazy {
        realm.where(Voucher::class.java).equalTo("id", mVoucherId!!).findFirst()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, and the result is null when there are no arguments
        // at all.
        mVoucherId = arguments?.getInt(Arguments.VoucherId.name)
        // A saved id overrides the argument only when it is non-zero, because 0 is treated as
        // absent.
        if (savedInstanceState != null && savedInstanceState.getInt(Arguments.VoucherId.name, 0) != 0) {
            mVoucherId = savedInstanceState.getInt(Arguments.VoucherId.name)
        }
    }

    override fun onDestroy() {
        realm.close()
        mDisposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
        super.onDestroy()
    }

    /**
     * numTries counts retries, and each failure path recurses only while it is below 5. Starting
     * from 0, calls with 0 through 4 retry, and the sixth call, with 5, shows the not-connected
     * dialog instead.
     */
    fun sendUseVoucher(context: Context?, numTries: Int = 0) {
        // A null context makes the whole call do nothing.
        context?.let {
            val location = getLastKnownLocation(it)
            // Coordinates are narrowed to Float and stay null when no last location is known.
            val body = UseVoucherBodyModel(
                location?.latitude?.toFloat(),
                location?.longitude?.toFloat()
            )
            val currentVersion = getCurrentVersion(it)

            // Any exception while building the client or the API interface becomes null and is
            // handled below rather than thrown.
            val userApi = try {
                val client = BaseClient(
                        currentVersion,
                        it.getString(R.string.app_name)
                ).getClient()

                val retrofit = Retrofit
                        .Builder()
                        .baseUrl("https://voucher-app.example")
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .callFactory(client)
                        .build()
                retrofit.create(UserApi::class.java)
            } catch (e: Exception) {
                null
            }

            // Retries at once, under the same five-retry limit as failed requests.
            if (userApi == null) {
                if (numTries < 5) {
                    sendUseVoucher(it, numTries + 1)
                } else {
                    activity?.openSimpleDialog(R.string.title_not_connected)
                }
                return@let
            }

            // Sends the voucher id, the session token and the device's ANDROID_ID with the body;
            // Session.accessToken must be set before this runs.
            mDisposable = userApi.useVoucher(
                    mVoucherId!!,
                    Session.accessToken!!,
                    Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID),
                    body
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ useVoucherResponse: UseVoucherResponseModel ->
                        val useTime = useVoucherResponse.useTime ?: -1
                        // Null response fields fall back to -1 for useTime, 0 for codeType and an
                        // empty code before they reach UseVoucherActivity.
                        val codeType = useVoucherResponse.codeType ?: 0
                        val code = useVoucherResponse.code ?: ""
                        // Starts the use screen through the activity with VoucherDetailActivity's
                        // request code, so the activity, not this fragment, receives the result.
                        activity?.let { activity ->
                            activity.startActivityForResult(
                                    UseVoucherActivity.startingIntent(
                                            activity.applicationContext,
                                            mVoucherId!!,
                                            useTime,
                                            codeType,
                                            code
                                    ), VoucherDetailActivity.APP_VOUCHER_CALL_FOR_RESULT
                            )
                        }
                    }, { throwable: Throwable ->
                        when (throwable) {
                            is HttpException -> {
                                // Matches the numeric status to the first HttpStatusCode with the
                                // same code; an unknown status yields null and falls to the retry
                                // branch.
                                when (HttpStatusCode.values().firstOrNull { status -> status.code == throwable.code() }) {
                                    HttpStatusCode.ERROR_UNAUTHORIZED -> {
                                        // The error body can be read only once; an empty body
                                        // makes Gson return null, which then takes the refresh
                                        // path.
                                        val errorBody = (throwable.response()?.errorBody()?.string()
                                                ?: "")
                                        val error = GsonBuilder().create().fromJson(errorBody, ErrorMessage::class.java)
                                        // Status code "9" ends the session. Any other 401
                                        // refreshes the token and resends with the default try
                                        // count of 0.
                                        if (error?.statusCode == "9") {
                                            Session.logout(it)
                                        } else {
                                            Session.refreshAccessToken(it) {
                                                sendUseVoucher(it)
                                            }
                                        }
                                    }
                                    // Shows the cannot-use dialog, marks the voucher as used in
                                    // Realm through VoucherUseRepository, then makes the button
                                    // usable again.
                                    HttpStatusCode.VOUCHER_CANT_BE_USED -> {
                                        activity?.openSimpleDialog(R.string.title_cannot_use)
                                        voucher?.let {
                                            // Inside this let, it is the voucher, not the context.
                                            VoucherUseRepository.changeUse(realm, it.id, true)
                                        }
                                        setUseVoucherButton(UseVoucherButtonState.Use)
                                    }
                                    HttpStatusCode.TOO_LONG_SAVE_TIME -> {
                                        // The body is parsed the same way as in the unauthorized
                                        // branch, and its message is shown directly.
                                        val errorbody = (throwable.response()?.errorBody()?.string()
                                                ?: "")
                                        val error = GsonBuilder().create().fromJson(errorbody, ErrorMessage::class.java)
                                        // Shows the message text from the server's error body, not
                                        // a local string; an empty body has none.
                                        activity?.openSimpleDialog(error?.message)
                                        setUseVoucherButton(UseVoucherButtonState.Use)
                                    }
                                    else -> {
                                        // Statuses without their own branch are retried like
                                        // network failures, and after the fifth retry the dialog
                                        // appears and the button is restored.
                                        if (numTries < 5) {
                                            sendUseVoucher(it, numTries + 1)
                                        } else {
                                            activity?.openSimpleDialog(R.string.title_not_connected)
                                            setUseVoucherButton(UseVoucherButtonState.Use)
                                        }
                                    }
                                }
                            }
                            is IOException -> {
                                // Network failures from Retrofit arrive as IOException and share
                                // the same retry limit.
                                if (numTries < 5) {
                                    sendUseVoucher(it, numTries + 1)
                                } else {
                                    activity?.openSimpleDialog(R.string.title_not_connected)
                                    setUseVoucherButton(UseVoucherButtonState.Use)
                                }
                            }
                            else -> {
                                // Any other error is only logged, and the button stays in
                                // Processing.
                                Log.e(UseVoucherFragment::class.java.name, "Unhandled throwable: ", throwable)
                            }
                        }
                    })
        }
    }

    /**
     * All changes to the button's text, enabled state and alpha go through here. Processing does
     * not touch alpha, so it keeps the 1f that Use set.
     */
    fun setUseVoucherButton(state: UseVoucherButtonState) {
        when (state) {
            UseVoucherButtonState.Processing -> {
                mContentView!!.mUseVoucherCountdownButton.text = activity?.getString(R.string.title_loading) ?: ""
                mContentView!!.mUseVoucherCountdownButton.isEnabled = false
            }
            UseVoucherButtonState.Use -> {
                mContentView!!.mUseVoucherCountdownButton.text = activity?.getString(R.string.action_use_coupon) ?: ""
                mContentView!!.mUseVoucherCountdownButton.isEnabled = true
                mContentView!!.mUseVoucherCountdownButton.alpha = 1f
                // The click handler is installed again each time the button enters Use. SHOP is
                // checked first, so a voucher with both shop types prompts for SHOP until
                // AppData.shopVoucherUsed is set, and only then for ESHOP. A confirmation is
                // answered through firstUseSubject in setupDialog, which sends the request there.
                mContentView!!.mUseVoucherCountdownButton?.setOnClickListener { view ->
                    mVoucherId?.let {
                        voucher?.let { voucher ->
                            if (voucher.hasShopWithType(ShopType.SHOP) && !AppData.shopVoucherUsed) {
                                confirmDialog.show(ShopType.SHOP)
                                return@setOnClickListener
                            }
                        }
                        voucher?.let { voucher ->
                            if (voucher.hasShopWithType(ShopType.ESHOP) && !AppData.eShopVoucherUsed) {
                                confirmDialog.show(ShopType.ESHOP)
                                return@setOnClickListener
                            }
                        }

                        // The button is disabled before sending, so further taps cannot start a
                        // second request.
                        setUseVoucherButton(UseVoucherButtonState.Processing)
                        sendUseVoucher(activity?.applicationContext, 0)
                    }
                }
            }
            UseVoucherButtonState.Counting -> {
                mContentView!!.mUseVoucherCountdownButton.isEnabled = false
                mContentView!!.mUseVoucherCountdownButton.alpha = 0.7f
                // Shows the starting label "3s" (3000 / 1000) until the timer's first tick
                // replaces it.
                mContentView!!.mUseVoucherCountdownButton.text = String.format("%s", (3000L / 1000).toString() + "s")
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun setupDialog(dialog: Dialog, style: Int) {
        mContentView = View.inflate(context, R.layout.fragment_use_coupon, null)
        dialog.setContentView(mContentView!!)

        // SHOP takes precedence over ESHOP; with no voucher, or a voucher of neither type, the
        // SHOP header and background are used.
        if (voucher?.hasShopWithType(ShopType.SHOP) == true) {
            mContentView!!.voucherUseTitle.text = getString(R.string.title_coupon_use_header)
            mContentView!!.mUseVoucherBottomSheet.setBackgroundColor(resources.getColor(R.color.useCouponBg))
        } else if (voucher?.hasShopWithType(ShopType.ESHOP) == true) {
            mContentView!!.voucherUseTitle.text = getString(R.string.title_coupon_use_eshop_header)
            mContentView!!.mUseVoucherBottomSheet.setBackgroundColor(resources.getColor(R.color.useCouponBg2))
        } else {
            mContentView!!.voucherUseTitle.text = getString(R.string.title_coupon_use_header)
            mContentView!!.mUseVoucherBottomSheet.setBackgroundColor(resources.getColor(R.color.useCouponBg))
        }

        // Expands the sheet fully once it is shown by taking the behavior of the Material
        // design_bottom_sheet container; without this, the sheet opens at its collapsed peek
        // height.
        dialog.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Queries Realm again with the same id instead of using the lazy voucher property, so both
        // refer to the same record.
        realm.where(Voucher::class.java).equalTo("id", mVoucherId!!).findFirst()?.let { voucher ->
            mContentView?.findViewById<AdditionalSaleView>(R.id.voucherAdditionalSale)?.setFromVoucher(realm, voucher, false)
        }


        activity?.apply {
            val isDarkEnabled = isDarkModeOn()
            mContentView!!.video.setScaleType(TextureVideoView.ScaleType.CENTER_CROP)
            // The asset depends first on shop type, then on dark mode. For example, an ESHOP-only
            // voucher in dark mode plays voucher_use_eshop_dark.mp4, and a voucher of neither type
            // plays voucher_use.mp4.
            mContentView!!.video.setDataSource(assets.openFd(when {
                voucher?.hasShopWithType(ShopType.SHOP) == true && !isDarkEnabled -> "voucher_use.mp4"
                voucher?.hasShopWithType(ShopType.SHOP) == true && isDarkEnabled -> "voucher_use_dark.mp4"
                voucher?.hasShopWithType(ShopType.ESHOP) == true && !isDarkEnabled -> "voucher_use_eshop.mp4"
                voucher?.hasShopWithType(ShopType.ESHOP) == true && isDarkEnabled -> "voucher_use_eshop_dark.mp4"
                else -> "voucher_use.mp4"
            }))
            mContentView!!.video.setLooping(true)
            mContentView!!.video.play()
        }

        mContentView!!.scrollAnchor.requestFocus()

        setUseVoucherButton(UseVoucherButtonState.Counting)
        // Ticks about once a second, and onFinish after three seconds is what makes the button
        // usable.
        val timer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                setUseVoucherButton(UseVoucherButtonState.Use)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 2999 ms left is shown as "2s".
                val seconds = (millisUntilFinished / 1000).toInt()
                mContentView!!.mUseVoucherCountdownButton.text = "$seconds" + "s"
            }
        }
        timer.start()

        // True from the confirmation dialog sends the request just as a direct tap would; false
        // dismisses the whole sheet.
        confirmDialog.firstUseSubject.apply {
            bindOutOnMain(parentActivity)
                    .subscribe({ acceptButton ->
                        if (acceptButton) {
                            setUseVoucherButton(UseVoucherButtonState.Processing)
                            sendUseVoucher(activity?.applicationContext, 0)
                        } else {
                            dismiss()
                        }
                    })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Counting covers the initial timer, Use means the button is clickable, and Processing means a
     * request is in flight.
     */
    enum class UseVoucherButtonState {
        Counting,
        Use,
        Processing
    }
}
