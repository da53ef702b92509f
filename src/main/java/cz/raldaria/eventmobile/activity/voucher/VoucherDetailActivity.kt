/*
 * Shows one voucher, found in Realm by an id from the starting intent or from saved state, and
 * handles the actions a user can take on it. onCreate builds the screen in one pass. It then
 * subscribes to repository and location publishers so the favourite, visited, use-button and
 * partner-sale parts redraw when their data changes. The use button goes through
 * handleVoucherButtonClick, which opens a confirmation sheet, opens GoPayActivity, or calls
 * sendUseVoucherAction. That call's reply opens UseVoucherActivity, whose result comes back
 * through onActivityResult. VoucherDisabler is shared state: this class sets its isRunning,
 * forceStop and voucherId fields, and onDestroy finishes a pending run for this voucher.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.GsonBuilder

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.activity.payment.GoPayActivity
import cz.raldaria.eventmobile.activity.settings.SettingsAuthActivity
import cz.raldaria.eventmobile.activity.shop.ShopDetailActivity
import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.adapter.shop.EshopsAdapter
import cz.raldaria.eventmobile.adapter.shop.VoucherShopsAdapter
import cz.raldaria.eventmobile.adapter.voucher.SimilarVouchersAdapter
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.getStatusBarHeight
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.isApetit
import cz.raldaria.eventmobile.adapter.voucher.openInBrowser
import cz.raldaria.eventmobile.adapter.voucher.openSimpleDialog
import cz.raldaria.eventmobile.adapter.voucher.toggle
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.common.getCurrentVersion
import cz.raldaria.eventmobile.common.enum_.HttpStatusCode
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.fragment.voucher.UseVoucherFragment
import cz.raldaria.eventmobile.model.VoucherDisabler
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.UserApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.ErrorMessage
import cz.raldaria.eventmobile.server.model.user.UseVoucherBodyModel
import cz.raldaria.eventmobile.view.custom.NotScrollableLayoutManager

import io.reactivex.internal.functions.Functions

import java.io.IOException
import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_voucher_detail.*

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Passes its layout id to DrawerActivity. The views used by name below are the synthetic
 * properties of that layout, imported from kotlinx.android.synthetic.
 */
class VoucherDetailActivity : DrawerActivity(R.layout.activity_voucher_detail) {

    /**
     * Header title shown while the app bar is fully expanded. onCreate sets it once from the
     * voucher's sale text and prefixes the sale_cupon label when the text starts with a digit: a
     * sale of "20 %" becomes that label, a space, then "20 %". It stays null when the voucher has
     * no sale.
     */
    private var voucherSale: String? = null
    /**
     * Local copy of the favourite flag. The click listener flips it before writing it to
     * VoucherFavouriteRepository, and setUpFavorite reads only this field to colour the button.
     */
    var isFavorite: Boolean = false
    /**
     * Local copy of the visited flag, kept in step with VoucherVisitedRepository in the same way
     * as isFavorite.
     */
    var isVisited: Boolean = false

    /**
     * One key name serves both the intent extra and the saved-state bundle, so restore and launch
     * read the same slot.
     */
    enum class Extras {
        VoucherId
    }

    /**
     * Loaded from Realm by voucherId on first access, so voucherId must be final before anything
     * reads it. lazy also caches a null result, so a voucher that is not found stays null for the
     * life of the activity.
     */
    val mVoucher: Voucher? by lazy {

        voucherId?.run {
            realm.where(Voucher::class.java).equalTo("id", this).findFirst()
        }
    }

    /**
     * Null until onCreate reads the extras. onSaveInstanceState and the sheet-opening path
     * dereference it with !!, so they require it to be set.
     */
    private var voucherId: Int? = null
    private var mVoucherShopsAdapter: VoucherShopsAdapter? = null
    private var mVoucherEShopsAdapter: EshopsAdapter? = null
    private var mSimilarVouchersAdapter: SimilarVouchersAdapter? = null
    /**
     * The last UseVoucherFragment shown. It is kept so that it can be dismissed on resume, before
     * a new one is shown, and when a payment or use result comes back not OK.
     */
    private var bottomSheetDialogFragment: UseVoucherFragment? = null


    /**
     * Any use sheet still open is dismissed each time fragments resume, before the base class
     * runs, so returning from another screen never shows a stale sheet.
     */
    public override fun onResumeFragments() {
        bottomSheetDialogFragment?.run {
            dismiss()
        }
        super.onResumeFragments()
    }

    /**
     * Writes only the voucher id and does not call the base implementation, which the lint
     * suppression covers. voucherId must be non-null here, or !! throws.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(Extras.VoucherId.name, voucherId!!)
    }

    /**
     * Builds the whole screen in one pass. Every step after the null check below relies on
     * mVoucher existing and uses !! on it freely.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extras bundle exists but has no id, getInt returns 0. If there are no extras at
        // all, voucherId stays null and mVoucher is null.
        voucherId = intent.extras?.getInt(Extras.VoucherId.name)

        // A saved id replaces the intent's id only when it is non-zero, because 0 is what getInt
        // returns for a missing key.
        savedInstanceState?.let {
            if (it.getInt(Extras.VoucherId.name, 0) != 0) {
                voucherId = it.getInt(Extras.VoucherId.name)
            }
        }

        // This is the first read of mVoucher, after voucherId is settled. A missing voucher closes
        // the screen before any view is touched.
        if (null == mVoucher) {
            finish()
            return
        }

        // The physical-shop type drives both the header icon and the nearby-shops list below.
        val shopType = ShopType.SHOP

        Log.e("VOUCHER", "order base: ${mVoucher?.orderBase}")
        Log.e("VOUCHER", "order category: ${mVoucher?.orderCategory}")
        Log.e("VOUCHER", "order filtered: ${mVoucher?.orderFiltered}")

        mVoucherName.text = mVoucher!!.name.orEmpty()

        // On API levels up to and including Lollipop, the name gets a 40 px bottom margin. Later
        // levels keep the margin from the layout.
        if (Build.VERSION_CODES.LOLLIPOP >= Build.VERSION.SDK_INT) {
            mVoucherName.layoutParams =
                    (mVoucherName.layoutParams as LinearLayout.LayoutParams).apply { bottomMargin = 40 }
        }

        // The header shows the store icon and label when the voucher has at least one physical
        // shop, and the webstore ones otherwise.
        if (mVoucher?.hasShopWithType(shopType) == true) {
            voucherTypeIcon.setImageResource(R.drawable.ic_store)
            voucherTypeText.text = getString(R.string.title_voucher_type_store)
        } else {
            voucherTypeIcon.setImageResource(R.drawable.ic_webstore)
            voucherTypeText.text = getString(R.string.title_voucher_type_webstore)
        }

        // An empty sale string passes through unchanged, because the digit check is skipped for
        // it. A null sale leaves voucherSale null, and the expanded title then falls back to a
        // blank.
        voucherSale = mVoucher?.sale?.let {
            if (!it.isNullOrEmpty() && it[0].isDigit()) "${getString(R.string.sale_cupon)} ${mVoucher?.sale}" else mVoucher?.sale
        }

        // A voucher with no image URL shows the bundled logo. Otherwise Glide loads the image with
        // every disk cache strategy enabled.
        if (mVoucher?.image == null) {
            mVoucherImage.setImageResource(R.drawable.ic_logo_text)
        } else {
            Glide
                    .get(this)
                    .requestManagerRetriever
                    .get(this)
                    .load(mVoucher?.image)
                    .diskCacheStrategy(
                            DiskCacheStrategy.ALL
                    )
                    .into(mVoucherImage)

        }

        // This is also called again on each location emission further down, so the partner sale
        // view is rebuilt when the position changes.
        setPartnerSale()

        // A voucher with no repository entry counts as not favourite.
        isFavorite = mVoucher?.let { VoucherFavouriteRepository.findById(realm, it.id)?.value } ?: false

        // The button is repainted before the repository write. The favouritePublisher subscription
        // below repaints again from the same field on each emission.
        mAddFavouriteVoucherButton.setOnClickListener {
            isFavorite = !isFavorite
            setUpFavorite()
            mVoucher?.run {
                VoucherFavouriteRepository.changeFavourite(realm, id, isFavorite, true)
            }
        }

        setUpFavorite()

        // A voucher with no repository entry counts as not visited, just as for favourites.
        isVisited = mVoucher?.let { VoucherVisitedRepository.findById(realm, it.id)?.value } ?: false

        mAddVisitedVoucherButton.setOnClickListener {
            isVisited = !isVisited
            setUpVisited()
            mVoucher?.run {
                VoucherVisitedRepository.changeVisited(realm, id, isVisited, true)
            }
        }

        setUpVisited()

        // The plain description view is hidden when its text is empty. The web description view is
        // changed only when that field is non-null, so a null leaves that view as the layout
        // defines it.
        mVoucherDescriptionText.toggle(!mVoucher!!.description.isNullOrEmpty())
        mVoucherDescriptionText.text = mVoucher!!.description

        mVoucher?.run {
            descriptionWeb?.let { descriptionHtml ->

                mVoucherDescriptionWebText.toggle(descriptionHtml.isNotEmpty())
                mVoucherDescriptionWebText.text = descriptionHtml
            }
        }

        // In the Apetit build only, a decorative background sits behind the header image. Its size
        // depends on measured heights, so it is computed in post, after layout has run.
        if (isApetit()) {
            voucherBg.setImageResource(R.mipmap.voucher_detail_image)
            voucherBg.post {
                val voucherHeight = mVoucherImage.height
                val containerHeight = mCollapsingToolbar.height
                // For example, a 900 px toolbar and a 600 px image give a background height of 900
                // - 600 - 40 = 260 px.
                val backgroundHeight = (containerHeight - voucherHeight) - 40


                voucherBg.run {
                    layoutParams =
                            (layoutParams as CoordinatorLayout.LayoutParams).apply {
                                height = backgroundHeight
                                // The top edge sits 20 px below the image bottom, moved up by the
                                // status bar height. With a 600 px image and a 72 px status bar,
                                // that is 600 + 20 - 72 = 548 px.
                                topMargin = (voucherHeight + 20) - this@VoucherDetailActivity.getStatusBarHeight()
                                rightMargin = 20
                            }

                }
            }
            voucherBg.visibility = View.VISIBLE
        } else {
            voucherBg.hide()
        }

        // Computed once here and captured by the offset listener, so a later name change is not
        // reflected. The title is empty unless isValid is true.
        val toolbarTitle = if (mVoucher != null && mVoucher!!.isValid) {
            mVoucher?.name?.toUpperCase().orEmpty()
        } else {
            ""
        }


        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // The image height is 60 % of the screen width: a 1080 px wide screen gives 648 px. This
        // is set outside post, so the background calculation above sees this height once layout
        // runs.
        val imageHeight = (metrics.widthPixels * VOUCHER_PICTURE_WIDTH_PERCENT).toInt()
        mVoucherImage.layoutParams.height = imageHeight


        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)


        // The title starts blank, and the offset listener below replaces it as the bar moves.
        mCollapsingToolbar.title = " "
        // verticalOffset is 0 when the bar is fully expanded and goes negative as it collapses, so
        // -verticalOffset is the distance scrolled. With a 1000 px bar, the FAB fades out past 250
        // px and the voucher name becomes the title past 500 px.
        mAppBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->

            when {

                appBarLayout.height / 4 < -verticalOffset -> mUseVoucherFab.fadeOut(shortAnimationDuration)
                else -> mUseVoucherFab.fadeIn(shortAnimationDuration)
            }

            when {

                // The first matching branch wins. Past half the bar height the title is the
                // voucher name, any smaller scroll blanks it, and full expansion shows the sale
                // text or a blank. The Apetit background is visible only when the bar is fully
                // expanded.
                appBarLayout.height / 2 < -verticalOffset -> {
                    mCollapsingToolbar.title = toolbarTitle

                    if (isApetit()) {
                        voucherBg.fadeOut(shortAnimationDuration)
                    }
                }

                -verticalOffset > 0 -> {
                    mCollapsingToolbar.title = " "

                    if (isApetit()) {
                        voucherBg.fadeOut(shortAnimationDuration)
                    }
                }

                verticalOffset == 0 -> {
                    mCollapsingToolbar.title = voucherSale ?: " "

                    if (isApetit()) {
                        voucherBg.fadeIn(shortAnimationDuration)
                    }
                }

            }
        })

        // Physical shops are sorted nearest first. Up to three are listed here, and the rest are
        // reached through the more-shops button.
        val childShopsShops = mVoucher!!.findShopsByType(shopType).sortedBy { it.distance }
        if (childShopsShops.isEmpty()) {
            mVoucherShopsWrapper.visibility = View.GONE
        } else {
            // For example, five shops give three rows and keep the button, while two shops give
            // two rows and hide it.
            val shopsSize = when {
                childShopsShops.size >= 3 -> 3
                else                      -> childShopsShops.size
            }

            val snippetShops = childShopsShops.subList(0, shopsSize)

            // Tapping a shop row opens ShopDetailActivity for that shop's id.
            mVoucherShopsAdapter = VoucherShopsAdapter(ArrayList(snippetShops), this) { shopId ->
                startActivity(
                        Intent(this, ShopDetailActivity::class.java)
                                .apply { putExtra(ShopDetailActivity.Extras.ShopId.name, shopId) }
                )
            }
            mVoucherShops.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            mVoucherShops.layoutManager =
                    NotScrollableLayoutManager(this, LinearLayout.VERTICAL, false)


            mVoucherShops.adapter = this.mVoucherShopsAdapter

            // The button stays only when there are more shops than rows listed.
            if (childShopsShops.size <= shopsSize) {
                mVoucherMoreShopsButton.hide()
            }
        }

        // E-shops keep the order findShopsByType returns, with no distance sort, and have no
        // more-button. Tapping a row opens its URL in a browser, and a null URL does nothing.
        val childShopsEShops = mVoucher!!.findShopsByType(ShopType.ESHOP).toCollection(ArrayList())
        if (childShopsEShops.isEmpty()) {
            mVoucherEShopsWrapper.visibility = View.GONE
        } else {
            // As with the physical shops, at most three e-shops are listed: four give three rows,
            // and one gives one row.
            val shopsSize = when {
                childShopsEShops.size < 3 -> childShopsEShops.size
                else                      -> 3
            }

            val snippetShops = childShopsEShops.subList(0, shopsSize)

            mVoucherEShopsAdapter = EshopsAdapter(ArrayList(snippetShops)) { targetUrl ->
                targetUrl?.let { openInBrowser(it, null) }
            }
            mVoucherEShops.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            mVoucherEShops.layoutManager =
                    NotScrollableLayoutManager(this, LinearLayout.VERTICAL, false)


            mVoucherEShops.adapter = this.mVoucherEShopsAdapter
        }

        val date = Date()


        // Similar vouchers share this voucher's category and exclude this voucher. They are sorted
        // by orderBase in Realm, then filtered in memory to those valid at the current time.
        val similarVouchers = realm
                .where(Voucher::class.java)
                .equalTo("categoryId", mVoucher?.categoryId)
                .run {
                    // mVoucher is non-null at this point, so the exclusion always applies. The
                    // elvis branch would return the query unchanged.
                    mVoucher?.run { notEqualTo("id", mVoucher!!.id) } ?: this
                }.findAll().sort("orderBase").toList().filter { it.isValidInDate(date) }

        // At most six are shown: nine matches give six, and four give four.
        val numberOfVouchers = when {
            similarVouchers.size < 6 -> similarVouchers.size
            else                     -> 6
        }

        val similarVouchersSubset = similarVouchers.subList(0, numberOfVouchers)

        // Tapping a similar voucher opens another instance of this activity for that voucher's id.
        mSimilarVouchersAdapter = SimilarVouchersAdapter(this, ArrayList(similarVouchersSubset)) {
            startActivity(
                    Intent(this, VoucherDetailActivity::class.java)
                            .apply { putExtra(Extras.VoucherId.name, it) }
            )
        }

        mSimilarVouchersRecyclerView.layoutManager =
                NotScrollableLayoutManager(this, LinearLayout.HORIZONTAL, false)
        mSimilarVouchersRecyclerView.adapter = mSimilarVouchersAdapter

        banner.hide()

        mVoucherMoreShopsButton.setOnClickListener { onVoucherMoreShopsClick() }

        // Sets the use button's icon, text and colour, and the share button, from the stored use
        // state before the listeners are attached.
        setUpUseVoucherButtons()

        mUseVoucherButton.setOnClickListener { handleVoucherButtonClick() }
        mUseVoucherFab.setOnClickListener { handleVoucherButtonClick() }

        // Each repository publisher repaints its own part on the main thread, and the empty error
        // handler ignores failures.
        VoucherFavouriteRepository
                .favouritePublisher
                .bindOutOnMain(this)
                .subscribe(
                        { setUpFavorite() },
                        { },
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                )


        VoucherVisitedRepository
                .visitedPublisher
                .bindOutOnMain(this)
                .subscribe(
                        { setUpVisited() },
                        { },
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                )


        // A change in use state rebuilds both the use buttons and the share button.
        VoucherUseRepository
                .usedPublisher
                .bindOutOnMain(this)
                .subscribe(
                        { setUpUseVoucherButtons() },
                        { },
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                )

        // Location errors go to ON_ERROR_MISSING, which routes them to RxJava's global error
        // handler, whereas the subscriptions above ignore errors.
        AppData
                .locationPublisher
                .bindOutOnMain(this)
                .subscribe(
                        {
                            setPartnerSale()
                        },
                        Functions.ON_ERROR_MISSING,
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                )

        // Scrolls by the negative of the current offsets, which returns the content to 0,0 over
        // 250 ms.
        mVouchersContentScrollView.smoothScrollBy(
                0 - mVouchersContentScrollView.scrollX,
                0 - mVouchersContentScrollView.scrollY,
                SCROLL_DURATION
        )
    }

    /**
     * Handles returns from GoPayActivity and from UseVoucherActivity. super is called last in
     * every case.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {


        when (requestCode) {
            // After payment, a result other than OK dismisses a visible sheet. In every case the
            // user's voucher data is then reloaded and its result ignored, and a null loader
            // return does nothing.
            APP_GOPAY_VOUCHER_CALL_FOR_RESULT -> {
                if (resultCode != Activity.RESULT_OK) {
                    bottomSheetDialogFragment?.run {
                        if (this.isVisible) {
                            this.dismiss()
                        }
                    }
                }

                UserDataManager.loadUserVouchersData(this)
                        ?.bindOutOnMain(this)
                        ?.subscribe(
                                {
                                },
                                { },
                                Functions.EMPTY_ACTION,
                                Functions.emptyConsumer()
                        )
            }
            APP_VOUCHER_CALL_FOR_RESULT       -> {
                when (resultCode) {
                    // After a successful use, an infinite voucher only logs. Any other voucher
                    // shows as used at once, sets the AppData flag for its shop type (physical
                    // shops take precedence over e-shops), and starts VoucherDisabler with 5 for
                    // this id.
                    Activity.RESULT_OK -> mVoucher?.run {
                        if (isInfinite()) {
                            Log.e("voucher", "is infinite!!")
                        } else {


                            changeButtons(Voucher.VoucherState.CAN_NOT_USE)

                            if (hasShopWithType(ShopType.SHOP)) {
                                AppData.shopVoucherUsed = true
                            } else if (hasShopWithType(ShopType.ESHOP)) {
                                AppData.eShopVoucherUsed = true
                            }

                            VoucherDisabler.voucherId = id
                            // The callback clears the stored use flag for this voucher and
                            // publishes its id on finishedPublisher. onDestroy does the same if
                            // the activity ends before the callback runs.
                            VoucherDisabler.start(5) {
                                mVoucher?.also {
                                    VoucherUseRepository.changeUse(this@VoucherDetailActivity.realm, it.id, false)
                                    VoucherDisabler.finishedPublisher.onNext(it.id)
                                }
                            }
                        }
                    }
                    else               -> {
                        // Any other result code dismisses a visible use sheet and leaves the
                        // buttons unchanged.
                        bottomSheetDialogFragment?.run {
                            if (this.isVisible) {
                                this.dismiss()
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // When a disabler run is still pending for this voucher, the same clean-up its callback
        // would do is performed now, and the run is stopped.
        if (VoucherDisabler.isRunning && VoucherDisabler.voucherId == mVoucher?.id) {
            VoucherDisabler.isRunning = false
            VoucherDisabler.forceStop = true
            mVoucher?.also {
                VoucherUseRepository.changeUse(realm, it.id, false)
                VoucherDisabler.finishedPublisher.onNext(it.id)
            }
        }
        super.onDestroy()
    }

    override fun onResume() {
        AppData.activeDrawerItem = -1
        super.onResume()
    }

    /**
     * The state comes from the voucher plus the stored use flag, which defaults to unused.
     * CAN_NOT_USE only shows a dialog. CAN_USE and NEED_BUY both require login and an active
     * network: CAN_USE leads to the sheet or a direct server call, and NEED_BUY starts
     * GoPayActivity for a result.
     */
    fun handleVoucherButtonClick() {
        val voucherState = mVoucher!!.getVoucherState(VoucherUseRepository.findById(realm, mVoucher!!.id)?.value ?: false)
        when (voucherState) {
            Voucher.VoucherState.CAN_NOT_USE -> openSimpleDialog(R.string.title_cannot_use)
            Voucher.VoucherState.CAN_USE     -> {
                // Using a voucher needs a session, as buying one does.
                if (!Session.isLoggedIn) {
                    startActivity(Intent(this, SettingsAuthActivity::class.java))
                    return
                }
                val connectivityManager =
                        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (connectivityManager.activeNetworkInfo?.isConnected == true) {
                    // A limited voucher with no run pending opens a new confirmation sheet and
                    // replaces any previous one. An infinite voucher, or a run already pending,
                    // skips the sheet.
                    if (!mVoucher!!.isInfinite() && !VoucherDisabler.isRunning) {
                        bottomSheetDialogFragment?.dismiss()
                        val id = voucherId!!
                        val fragment = UseVoucherFragment()
                        fragment.arguments = Bundle().apply {
                            putInt(UseVoucherFragment.Arguments.VoucherId.name, id)
                        }
                        bottomSheetDialogFragment = fragment
                        fragment.show(supportFragmentManager, bottomSheetDialogFragment?.tag)
                        return
                    }
                    // Any pending disabler run is stopped before a fresh use request is sent,
                    // which starts with a retry count of 0.
                    VoucherDisabler.isRunning = false
                    VoucherDisabler.forceStop = true
                    sendUseVoucherAction(0)
                } else {
                    openSimpleDialog(R.string.title_not_connected)
                }
            }
            Voucher.VoucherState.NEED_BUY    -> {
                if (Session.isLoggedIn) {
                    val connectivityManager =
                            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (connectivityManager.activeNetworkInfo?.isConnected == true) {
                        startActivityForResult(Intent(this, GoPayActivity::class.java), APP_GOPAY_VOUCHER_CALL_FOR_RESULT)
                    } else {
                        openSimpleDialog(R.string.title_not_connected)
                    }
                } else {
                    startActivity(Intent(this, SettingsAuthActivity::class.java))
                }
            }
        }
    }

    /**
     * VoucherShopsActivity reads the voucher id under ShopsActivity's key name, so both activities
     * must use that same extra.
     */
    private fun onVoucherMoreShopsClick() {
        startActivity(
                Intent(this, VoucherShopsActivity::class.java)
                        .apply { putExtra(ShopsActivity.Extras.VoucherId.name, mVoucher?.id) }
        )
    }

    /**
     * Rebuilds voucherAdditionalSale from the voucher. It is called in onCreate and on each
     * location emission.
     */
    fun setPartnerSale() {
        voucherAdditionalSale.setFromVoucher(realm, mVoucher, false)
    }

    /**
     * Reads only isFavorite and never the repository, so callers must update the field first.
     */
    fun setUpFavorite() {
        if (isFavorite) {
            mAddFavouriteVoucherText.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.eventFavourite)))
            mAddFavouriteVoucherIcon.setColorFilter(resources.getColor(R.color.eventFavourite))
        } else {
            mAddFavouriteVoucherText.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.textNormal)))
            mAddFavouriteVoucherIcon.setColorFilter(resources.getColor(R.color.textNormal))
        }
    }

    /**
     * Reads only isVisited, in the same way setUpFavorite reads isFavorite.
     */
    fun setUpVisited() {
        if (isVisited) {
            mAddVisitedVoucherText.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.eventSuccess)))
            mAddVisitedVoucherIcon.setColorFilter(resources.getColor(R.color.eventSuccess))
        } else {
            mAddVisitedVoucherText.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.textNormal)))
            mAddVisitedVoucherIcon.setColorFilter(resources.getColor(R.color.textNormal))
        }
    }

    /**
     * Runs at start and on each use-repository emission. Each run sets the share click listener
     * again, which replaces the previous one.
     */
    fun setUpUseVoucherButtons() {
        val voucherState = mVoucher!!.getVoucherState(VoucherUseRepository.findById(realm, mVoucher!!.id)?.value ?: false)
        changeButtons(voucherState)

        Log.e("shareButton", "is: " + mVoucher?.shareLink)
        if (mVoucher?.shareLink.isNullOrEmpty()) {
            mShareVoucherButton.hide()
        } else {
            mShareVoucherButton.visibility = View.VISIBLE
            mShareVoucherButton.setOnClickListener {
                // Shares the link as plain text through the system chooser, with share_subject as
                // the subject.
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, mVoucher!!.shareLink)
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
                startActivity(Intent.createChooser(share, getString(R.string.share_title)))
            }
        }
    }

    /**
     * In CAN_USE and NEED_BUY the FAB icon has its own tint. In CAN_NOT_USE it shares the grey used
     * for the icon and text.
     */
    fun changeButtons(voucherState: Voucher.VoucherState) {
        // Every branch sets the same six properties, so switching state never leaves an icon, text
        // or colour from the previous state.
        when (voucherState) {
            Voucher.VoucherState.CAN_USE     -> {
                mUseVoucherFab.setImageResource(R.drawable.ic_coupon_cut)
                mVoucherUseIcon.setImageResource(R.drawable.ic_coupon_cut)
                mVoucherUseText.text = getString(R.string.action_use_coupon)

                val color = ContextCompat.getColor(this, R.color.colorPrimary)

                mUseVoucherFab.setColorFilter(ContextCompat.getColor(this, R.color.useVoucherFabIcon))
                mVoucherUseIcon.setColorFilter(color)
                mVoucherUseText.setTextColor(color)

            }
            Voucher.VoucherState.CAN_NOT_USE -> {
                mUseVoucherFab.setImageResource(R.drawable.ic_coupon_cutted)
                mVoucherUseIcon.setImageResource(R.drawable.ic_coupon_cutted)
                mVoucherUseText.text = getString(R.string.action_used_coupon)

                val color = ContextCompat.getColor(this, R.color.textTimer)

                mUseVoucherFab.setColorFilter(color)
                mVoucherUseIcon.setColorFilter(color)
                mVoucherUseText.setTextColor(color)
            }
            Voucher.VoucherState.NEED_BUY    -> {
                mUseVoucherFab.setImageResource(R.drawable.ic_coupons)
                mVoucherUseIcon.setImageResource(R.drawable.ic_coupons)
                mVoucherUseText.text = getString(R.string.action_buy_coupon)

                val color = ContextCompat.getColor(this, R.color.colorPrimary)

                mUseVoucherFab.setColorFilter(ContextCompat.getColor(this, R.color.useVoucherFabIcon))
                mVoucherUseIcon.setColorFilter(color)
                mVoucherUseText.setTextColor(color)
            }
        }
    }

    /**
     * Builds a new UserApi for each call and sends the use request with the last known location
     * (null coordinates when there is none), the access token and the device's ANDROID_ID. A build
     * failure, an IOException or an unmatched HTTP status retries until numTries reaches 5, giving
     * at most six attempts. After that the not-connected dialog is shown.
     */
    @SuppressLint("CheckResult")
    fun sendUseVoucherAction(numTries: Int) {
        val currentLocation = getLastKnownLocation(this)
        val bodyModel =
                UseVoucherBodyModel(currentLocation?.latitude?.toFloat(), currentLocation?.longitude?.toFloat())
        val currentVersion = getCurrentVersion(this)
        val api = try {
            val httpClient = BaseClient(currentVersion, getString(R.string.app_name)).getClient()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build()
            retrofit.create(UserApi::class.java)
        } catch (ex: Exception) {
            null
        }

        // A build failure retries at once and synchronously, with no delay between attempts.
        if (api == null) {
            if (numTries < 5) {
                sendUseVoucherAction(numTries + 1)
            } else {
                openSimpleDialog(R.string.title_not_connected)
            }
            return
        }

        // Session.accessToken must be non-null here. The button path reaches this only after
        // checking Session.isLoggedIn.
        val mVoucherResponse = api.useVoucher(
                mVoucher!!.id, Session.accessToken!!,
                Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID),
                bodyModel
        )

        // The request runs off the main thread and delivers on it. A successful reply opens
        // UseVoucherActivity for a result, which comes back to onActivityResult under
        // APP_VOUCHER_CALL_FOR_RESULT.
        mVoucherResponse.bindOnBackOutOnMain(this)
                .subscribe(
                        { response ->

                            startActivityForResult(
                                    Intent(this, UseVoucherActivity::class.java)
                                            .apply {
                                                putExtra(UseVoucherActivity.Extras.VoucherId.name, mVoucher!!.id)
                                                // Missing reply fields get defaults: a time limit of
                                                // -1, a code type of 0 and empty code data.
                                                putExtra(
                                                        UseVoucherActivity.Extras.VoucherTimeLimit.name,
                                                        (response.useTime ?: -1).toLong()
                                                )
                                                putExtra(
                                                        UseVoucherActivity.Extras.VoucherCodeType.name,
                                                        response.codeType ?: 0
                                                )
                                                putExtra(
                                                        UseVoucherActivity.Extras.VoucherCodeData.name,
                                                        response.code.orEmpty()
                                                )
                                            },
                                    APP_VOUCHER_CALL_FOR_RESULT
                            )
                        },
                        { throwable ->

                            when (throwable) {
                                is HttpException -> {

                                    // Maps the HTTP code to an HttpStatusCode value. An unknown
                                    // code gives null and falls through to the retry below.
                                    val statusCode = HttpStatusCode.values().firstOrNull { s -> s.code == throwable.code() }

                                    when (statusCode) {
                                        HttpStatusCode.VOUCHER_CANT_BE_USED -> {
                                            openSimpleDialog(R.string.title_cannot_use)
                                            return@subscribe
                                        }


                                        HttpStatusCode.ERROR_UNAUTHORIZED -> {
                                            // A missing or empty error body leaves errorMessage
                                            // null, which takes the token-refresh branch.
                                            val errorBody = throwable.response()?.errorBody()?.string().orEmpty()
                                            val errorMessage = GsonBuilder().create().fromJson(
                                                    errorBody,
                                                    ErrorMessage::class.java
                                            )

                                            // An error status of TOKEN_INVALID ends the session.
                                            // Any other 401, or one without a body, refreshes the
                                            // token and restarts the request with the retry
                                            // counter reset to 0.
                                            if (errorMessage?.statusCode == TOKEN_INVALID) {
                                                Session.logout(this)
                                            } else {
                                                Session.refreshAccessToken(this) {
                                                    sendUseVoucherAction(0)
                                                }
                                            }
                                            return@subscribe
                                        }
                                        else -> {}
                                    }


                                    // HTTP statuses other than the two handled above retry the
                                    // same way as IO errors.
                                    if (numTries < 5) {
                                        sendUseVoucherAction(numTries + 1)
                                    } else {
                                        openSimpleDialog(R.string.title_not_connected)
                                    }
                                }
                                is IOException -> {
                                    if (numTries < 5) {
                                        sendUseVoucherAction(numTries + 1)
                                    } else {
                                        openSimpleDialog(R.string.title_not_connected)
                                    }
                                }
                                else -> {
                                    // Any other throwable is logged under UseVoucherFragment's
                                    // class name and ends the flow with no dialog.
                                    Log.e(
                                            UseVoucherFragment::class.java.name,
                                            "Unhandled throwable: ",
                                            throwable
                                    )
                                }
                            }
                        }
                )
    }

    companion object {

        /**
         * Fraction of the screen width used as the header image height.
         */
        private const val VOUCHER_PICTURE_WIDTH_PERCENT = 0.6f
        /**
         * Duration in milliseconds of the scroll back to the top at the end of onCreate.
         */
        private const val SCROLL_DURATION = 250
        /**
         * Compared with ErrorMessage.statusCode when the server answers ERROR_UNAUTHORIZED.
         */
        private const val TOKEN_INVALID = "9"
        private const val API_URL = "https://backend.example"
        /**
         * Request code for GoPayActivity. It is private because only this class starts that
         * screen.
         */
        private const val APP_GOPAY_VOUCHER_CALL_FOR_RESULT = 69
        /**
         * Request code under which UseVoucherActivity's result returns to onActivityResult.
         */
        const val APP_VOUCHER_CALL_FOR_RESULT = 90
        /**
         * Builds the intent that opens this screen, putting the id under the same extra key that
         * onCreate reads.
         */
        fun startingIntent(context: Context, voucherId: Int) = Intent(
                context,
                VoucherDetailActivity::class.java
        )
                .apply { putExtra(Extras.VoucherId.name, voucherId) }

    }


}
