/*
 * Runs the startup loading screen. It resolves an optional voucher or web-view deep link, decides
 * whether loading can be skipped, and sizes either a tutorial video or an animation. It then runs
 * a fixed chain of processing steps before opening the next screen. Steps sit in processingSteps
 * and run one at a time, indexed by stepsDone; each step's Success callback calls
 * checkForNextStep, which starts the next step or, after the last one, picks the destination.
 * Progress reported by each step is scaled into one overall percentage. Errors lead to a repeat
 * button, to a continue button when earlier data exists, or to a full database wipe and restart
 * for a new event id.
 */
package cz.raldaria.eventmobile.activity.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.onesignal.OneSignal
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.activity.shop.NearbyShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.activity.web.MagazineActivity
import cz.raldaria.eventmobile.activity.web.WebViewActivity
import cz.raldaria.eventmobile.adapter.voucher.getDisplayHeight
import cz.raldaria.eventmobile.adapter.voucher.getDisplayWidth
import cz.raldaria.eventmobile.adapter.voucher.getStatusBarHeight
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.isApetit
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.exception.EventIdMismatchException
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.realm.Webview
import cz.raldaria.eventmobile.model.repository.UserQueueRepository
import cz.raldaria.eventmobile.notification.OneSignalNotificationHandler
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep.ProcessingState as State
import cz.raldaria.eventmobile.server.manager.aggregate.steps.AggregateStep
import cz.raldaria.eventmobile.server.manager.aggregate.steps.BlurImagesStep
import cz.raldaria.eventmobile.server.manager.aggregate.steps.CachePartnerImagesStep
import cz.raldaria.eventmobile.server.manager.aggregate.steps.UserDataSendStep
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.util.DeepLinkUriParser.UriType
import cz.raldaria.eventmobile.view.AspectVideoView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class AggregateActivity : BaseActivity(R.layout.activity_aggregate) {
    /**
     * Ordered chain of steps; the order of the add calls in initializeLayouts is the run order,
     * and UserDataSendStep is appended only for logged-in sessions, so the list holds three or
     * four steps.
     */
    private val processingSteps = mutableListOf<ProcessingStep>()
    /**
     * Index of the step currently running; startProcessing resets it to 0 and only
     * checkForNextStep advances it, so it also counts the steps already finished.
     */
    private var stepsDone = 0
    /**
     * Deep-link target kind and numeric id parsed from the launching Intent's data; both stay null
     * when the activity was not opened from a link.
     */
    private var nextType: UriType? = null
    private var nextId: Int? = null
    /**
     * Screen to open when loading ends; it is set for deep links and is replaced by the vouchers
     * list when the linked item is still missing after loading.
     */
    private var nextIntent: Intent? = null
    private val animationView by lazy {
        findViewById<LottieAnimationView>(R.id.animationView)
    }
    private val animationText by lazy {
        findViewById<ImageView>(R.id.animationText)
    }
    private val aggregateLogo by lazy {
        findViewById<ImageView>(R.id.aggregateLogo)
    }
    private val videoWrapper by lazy {
        findViewById<View>(R.id.videoWrapper)
    }
    private val animationWrapper by lazy {
        findViewById<View>(R.id.animationWrapper)
    }
    private val noConnectionWrapper by lazy {
        findViewById<View>(R.id.noConnectionWrapper)
    }
    private val repeatButton by lazy {
        findViewById<Button>(R.id.repeatButton)
    }

    /**
     * Inner video size in pixels, derived from the frame size minus its margins; the prepared
     * listener uses videoHeight to lay out the video view again.
     */
    private var videoHeight = 0
    private var videoWidth = 0

    /**
     * Can end early: a link without a numeric id finishes the activity, and a linked item already
     * stored locally, or an offline start with valid earlier data, goes straight to the next
     * screen. Otherwise the steps are registered and processing starts, after a full database
     * reset when the stored data is not valid.
     */
    override fun initializeLayouts() {
        val data = intent.data
        mCoordinationLayout = findViewById(R.id.coordinator_layout)

        if (data != null) {
            // A path mentioning voucher or kupon opens a voucher; anything else is treated as a
            // web-view id, and a null path counts as empty, so it becomes a web view.
            val uriType: UriType = if ((data.path ?: "").contains("voucher")
                    || (data.path ?: "").contains("kupon")) {
                UriType.VoucherDetail
            } else {
                UriType.WebView
            }

            // The id is the last path segment, or the part after its last hyphen:
            // /voucher/pizza-deal-123 gives 123 and /kupon/45 gives 45, while a non-numeric
            // segment or a path without segments gives null.
            val id = data.pathSegments.lastOrNull()?.let { rawId ->
                if (!rawId.contains("-")) {
                    rawId.toIntOrNull()
                } else {
                    rawId.split("-").lastOrNull()?.toIntOrNull()
                }
            }

            nextType = uriType
            nextId = id
            // A link without a usable id has nothing to open, so the activity closes without
            // loading any data.
            if (id == null) {
                finish()
                return
            } else {
                when (uriType) {
                    UriType.VoucherDetail -> {
                        nextIntent = Intent(
                                applicationContext,
                                VoucherDetailActivity::class.java
                        ).apply {
                            putExtra(VoucherDetailActivity.Extras.VoucherId.name, id)
                        }
                        // If the voucher is already stored locally, no loading is needed first;
                        // use closes the Realm instance after the lookup.
                        if (Realm.getDefaultInstance().use { realm ->
                                   realm.where(Voucher::class.java).equalTo("id", id).findFirst() != null
                               }) {
                            startNextActivityAndFinish()
                            return
                        }
                    }

                    UriType.WebView -> {
                        nextIntent = Intent(applicationContext, WebViewActivity::class.java).apply {
                            // Only the id is passed; the url and accepts extras are explicitly
                            // null.
                            putExtra(WebViewActivity.Extras.WebViewUrl.name, null as String?)
                            putExtra(WebViewActivity.Extras.WebViewId.name, id)
                            putExtra(WebViewActivity.Extras.WebViewAccepts.name, null as String?)
                        }
                        if (Realm.getDefaultInstance().use { realm ->
                                   realm.where(Webview::class.java).equalTo("id", id).findFirst() != null
                               }) {
                            startNextActivityAndFinish()
                            return
                        }
                    }
                }
            }
        }

        // An offline start may skip loading only when data was loaded before and is still valid;
        // otherwise the code falls through, and startProcessing shows the no-connection view with
        // its repeat button.
        val isConnected = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true
        if (!isConnected) {
            if(AppData.lastUpdate != null && AppData.isValid()) {
                startNextActivityAndFinish()
                return
            }
        }

        // The bar is tinted white and uses a 0 to 100 scale, matching the percentages computed in
        // the step callbacks.
        findViewById<ProgressBar>(R.id.progressBar).apply {
            indeterminateDrawable.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.MULTIPLY)
            progressDrawable.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.MULTIPLY)
            max = 100
        }

        // Czech and Slovak get a localized logo; any other language keeps the layout's default
        // image.
        if (AppData.isCzech()) {
            aggregateLogo.setImageResource(R.drawable.ic_logo_w)
        } else if (AppData.language == "sk") {
            aggregateLogo.setImageResource(R.drawable.ic_logo_w_sk)
        }

        setProgressViews(0)

        val statusBarHeight = getStatusBarHeight()

        // These values stack up the height taken above and below the video: status bar, logo
        // margin and height, then the button margin, height and bottom margin. The video area gets
        // the rest, so a 2000 px display with 400 px of these leaves 1600.
        val logoLayoutMarginTop = resources.getDimensionPixelSize(R.dimen.aggregate_logo_margin_top) + statusBarHeight
        val logoLayoutHeight = resources.getDimensionPixelSize(R.dimen.aggregate_logo_height) + logoLayoutMarginTop
        val buttonMarginTop = resources.getDimensionPixelSize(R.dimen.aggregate_button_margin_top)
        val buttonLayoutHeight = resources.getDimensionPixelSize(R.dimen.aggregate_button_height) + logoLayoutHeight + buttonMarginTop
        val buttonMarginBottom = resources.getDimensionPixelSize(R.dimen.aggregate_button_margin_bottom)
        val buttonLayoutHeightWithMargin = buttonLayoutHeight + buttonMarginBottom
        val baseAvailableHeight = (getDisplayHeight() ?: 0) - buttonLayoutHeightWithMargin

        // A null display height is treated as 0, which leaves no positive space, so the sizing
        // below is skipped and the layout keeps its defaults.
        if (baseAvailableHeight > 0) {
            // Frame width follows the aspect ratio of the overlay image
            val overWidth = ((resources.getDrawable(R.mipmap.galaxy_overlay) as BitmapDrawable)
                    .let { it.bitmap.width.toFloat() / it.bitmap.height } * baseAvailableHeight).toInt()

            // The content wrapper takes the full available height, and the frame wrapper takes the
            // overlay-proportioned width; a 500 x 1000 overlay with 1600 px of height gives an 800
            // px wide frame.
            findViewById<LinearLayout>(R.id.videoContentWrapper)
                    .apply {
                        layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                            height = baseAvailableHeight
                        }
                    }

            findViewById<RelativeLayout>(R.id.videoFrameWrapper)
                    .apply {
                        layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                            width = overWidth
                        }
                    }

            // With a factor of 1, the animation is a square as wide as the display, and the text's
            // bottom margin is half that size.
            val animationWrapperSize = 1f
            getDisplayWidth()?.let { displayWidth ->
                val size = (displayWidth * animationWrapperSize).toInt()
                animationView.layoutParams = (animationView.layoutParams as LinearLayout.LayoutParams).apply {
                    width = size
                    height = size
                }
                animationText.layoutParams = (animationText.layoutParams as LinearLayout.LayoutParams).apply {
                    bottomMargin = size / 2
                }
            }

            findViewById<AspectVideoView>(R.id.mVideoView)
                    .apply {
                        val params = (layoutParams as RelativeLayout.LayoutParams).apply {
                            // Video margins are fixed fractions of the frame: an 800 x 1600 frame
                            // gives a top margin of 243, a bottom margin of 172 and 79 on each
                            // side, leaving a 642 x 1185 video.
                            topMargin = (0.15200868f * baseAvailableHeight).toInt()
                            bottomMargin = (baseAvailableHeight * 0.107853785f).toInt()
                            leftMargin = (overWidth * 0.099649124f).toInt()
                            rightMargin = leftMargin
                        }
                        layoutParams = params

                        this@AggregateActivity.videoHeight = baseAvailableHeight - params.topMargin - params.bottomMargin
                        this@AggregateActivity.videoWidth = overWidth - params.leftMargin - params.rightMargin

                        this@AggregateActivity.findViewById<ImageView>(R.id.videoPlaceholder).hide(false)
                        show()
                        // The view's own mVideoWidth and mVideoHeight get the same size; the
                        // placeholder is hidden and the video view is shown only when this sizing
                        // ran.
                        mVideoWidth = this@AggregateActivity.videoWidth
                        mVideoHeight = this@AggregateActivity.videoHeight
                    }

            Log.e("videoSize", "$videoWidth x $videoHeight")
        }

        // The tutorial video plays only when the tutorial flag is set and no data has ever been
        // loaded; startNextActivityAndFinish clears that flag.
        if (AppData.shouldShowTutorial && AppData.lastUpdate == null) {
            videoWrapper.show()
            animationWrapper.hide()

            if (isApetit()) findViewById<View>(R.id.aggregateBackgroundImage).show()

            findViewById<AspectVideoView>(R.id.mVideoView).setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.tutorial}"))
            // Once the video is prepared, the view is laid out again with the computed height, and
            // playback starts looping.
            findViewById<AspectVideoView>(R.id.mVideoView).setOnPreparedListener { mediaPlayer ->
                findViewById<AspectVideoView>(R.id.mVideoView).layout(
                        findViewById<AspectVideoView>(R.id.mVideoView).left,
                        findViewById<AspectVideoView>(R.id.mVideoView).top,
                        findViewById<AspectVideoView>(R.id.mVideoView).right,
                        findViewById<AspectVideoView>(R.id.mVideoView).top + videoHeight
                )
                mediaPlayer?.apply {
                    try {
                        isLooping = true
                    } catch (e: Exception) {
                    }
                }
                mediaPlayer?.start()
            }
        } else {
            // Every other start shows the loading animation in place of the video.
            animationWrapper.show()
            videoWrapper.hide()

            if (isApetit()) findViewById<View>(R.id.aggregateBackgroundImage).hide(false)

            animationView.playAnimation()
        }

        // The repeat button on the no-connection view restarts the chain from the first step.
        repeatButton.setOnClickListener { startProcessing() }

        // Total progress units: the first step covers 9, blurring 1, caching 1 and the logged-in
        // user send the last one, so either chain ends at 100 percent.
        val maxSteps = if (Session.isLoggedIn) 12f else 11f

        // A successful first step advances the chain. An event id mismatch first sends the queued
        // user data; whether that succeeds or fails, the database is then wiped and loading
        // restarts with the new event id. Other errors show a repeat button on a first load, or a
        // continue button when older data exists.
        processingSteps.add(AggregateStep(applicationContext, 9) {
            when (it.state) {
                State.Success -> {
                    Log.i("aggregateactivity", "checking for next step")
                    checkForNextStep()
                }

                State.Error -> it.throwable?.let { throwable ->
                    when (throwable) {
                        is EventIdMismatchException -> {
                            UserDataManager.sendUserQueueObservable(this)
                                    .bindToLifecycle(this)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            { resetDbAndProcess(throwable.newId) },
                                            { resetDbAndProcess(throwable.newId) }
                                    )
                        }
                        else -> if (AppData.lastUpdate == null) repeatWithError(throwable) else setButtonContinue()
                    }
                }

                State.Processing -> {
                    it.text?.let { text ->
                        findViewById<TextView>(R.id.progressText).text = text
                    }

                    // Step progress is scaled into the first 9 units: logged in, maxSteps is 12,
                    // so a step progress of 100 shows 75 percent. A progress of zero leaves the
                    // bar unchanged.
                    if (it.progress != 0f) {
                        (9f / maxSteps * it.progress).toInt()
                                .let {
                                    setProgressViews(it)
                                }
                    }
                }

                else -> {
                }
            }
        })

        // Blur progress is added on top of the first step's share: logged in, the bar shows 75
        // plus progress/12, so a progress of 100 gives 83, the same value its success sets.
        processingSteps.add(BlurImagesStep(applicationContext, 1) {
            when (it.state) {
                State.Success -> {
                    setProgressViews(
                            ((10f / maxSteps * 100f).toInt())
                    )
                    checkForNextStep()
                }

                State.Error -> it.throwable?.let { throwable ->
                    if (AppData.lastUpdate == null) repeatWithError(throwable) else setButtonContinue()
                }

                State.Processing -> {
                    it.text?.let { text ->
                        findViewById<TextView>(R.id.progressText).text = text
                    }

                    if (it.progress != 0f) {
                        (((1f / maxSteps) * it.progress).toInt() + (9f / maxSteps * 100).toInt())
                                .let {
                                    setProgressViews(it)
                                }
                    }
                }

                else -> {
                }
            }
        })

        // Only success is acted on for image caching; other states change nothing on screen.
        processingSteps.add(CachePartnerImagesStep(applicationContext, 1) {
            when (it.state) {
                State.Success -> {
                    // Logged out, maxSteps is 11 and this sets exactly 100 at the end of the
                    // chain; logged in, it sets 91.
                    setProgressViews(
                            ((11f / maxSteps) * 100f).toInt()
                    )
                    checkForNextStep()
                }

                else -> {
                }
            }
        })

        if (Session.isLoggedIn) {
            // For logged-in users, a successful send shows 11.5 of 12 units, which is 95 percent.
            // The user's vouchers are then loaded, and only their success completes the chain; a
            // failure there or in the send offers repeat.
            processingSteps.add(UserDataSendStep(applicationContext, 1) {
                when (it.state) {
                    State.Success -> {
                        // The user data has been sent, so the rows it carried leave the local
                        // queue before the user's vouchers are loaded.
                        UserQueueRepository.removeAll(realm)
                        setProgressViews(
                                ((11.5f / maxSteps) * 100f).toInt()
                        )
                        loadUserVouchersData({
                            setProgressViews(100)
                            checkForNextStep()
                        }, { t -> repeatWithError(t) })
                    }
                    State.Error -> {
                        // A missing throwable is replaced by a generic one, so repeatWithError
                        // always receives a Throwable.
                        repeatWithError(it.throwable ?: Throwable("error"))
                    }
                    else -> {
                    }
                }
            })
        }

        // Invalid stored data is wiped before loading; passing null means no new event id is
        // stored.
        if (!AppData.isValid()) {
            resetDbAndProcess(null)
        } else {
            startProcessing()
        }
    }

    /**
     * Left as a no-op here; loading errors are reported through repeatWithError.
     */
    override fun initAggregateError() = Unit

    /**
     * Used when a step fails but earlier data exists, and at the end of a tutorial run without a
     * link: the progress area is hidden and the button opens the next screen with the current
     * data.
     */
    private fun setButtonContinue() = findViewById<LinearLayout>(R.id.progressWrapper).let {
        it.hide(false)
        findViewById<Button>(R.id.continueButton)
                .apply {
                    text = getString(R.string.action_enter)
                    setOnClickListener { startNextActivityAndFinish() }
                    show()
                }
    }

    /**
     * Starts or restarts the chain from the first step, and every retry path ends here. When
     * offline, it only shows the no-connection view, and no step runs until the repeat button
     * calls this again.
     */
    private fun startProcessing() {
        noConnectionWrapper.hide()
        this.stepsDone = 0
        setProgressViews(0)

        val isConnected = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true
        if (!isConnected) {
            noConnectionWrapper.show()
            return
        }

        findViewById<Button>(R.id.continueButton)
                .apply {
                    hide(false)
                }
        findViewById<LinearLayout>(R.id.progressWrapper)
                .apply {
                    show()
                }

        processingSteps[stepsDone].doWork()
    }

    /**
     * Runs after each successful step. When the chain is done, the destination is chosen in this
     * order: the continue button, a pending notification, the deep link, and then the stored
     * homepage.
     */
    private fun checkForNextStep() {
        stepsDone++
        if (stepsDone < processingSteps.size) {
            processingSteps[stepsDone].doWork()
        } else {
            // When the animation wrapper is GONE and there is no deep-link intent, the screen
            // waits for the continue button instead of moving on.
            if (animationWrapper.visibility == View.GONE && nextIntent == null) {
                setButtonContinue()
                return
            }

            if (AppData.notificationType != null) {
                // An unknown stored type falls back to Vouchers. The type is cleared afterwards so
                // the notification is opened once, and any type other than Magazine or Vouchers
                // just finishes this activity.
                val type = OneSignalNotificationHandler.Type.values().find { it.value == AppData.notificationType }
                        ?: OneSignalNotificationHandler.Type.Vouchers
                when (type) {
                    OneSignalNotificationHandler.Type.Magazine -> {
                        startActivity(WebViewActivity.startingIntentFromService(
                                this,
                                null,
                                AppData.notificationValue
                        ))
                    }

                    OneSignalNotificationHandler.Type.Vouchers -> {
                        startActivity(Intent(this, VoucherDetailActivity::class.java).apply {
                            putExtra(VoucherDetailActivity.Extras.VoucherId.name, AppData.notificationValue)
                        })
                    }

                    else -> {
                    }
                }
                AppData.notificationType = null
                finish()
                return
            }

            // Loading may have brought in the linked item; if it is still missing, for web-view
            // links too, the vouchers list opens with its not-found flag set.
            when (nextType) {
                UriType.WebView -> {
                    val id = nextId
                    if (id != null && Realm.getDefaultInstance().use { realm ->
                               realm.where(Webview::class.java).equalTo("id", id).findFirst() != null
                           }) {
                        // Target exists, keep the prepared intent
                    } else {
                        nextIntent = Intent(applicationContext, VouchersActivity::class.java).apply {
                            putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, true)
                        }
                    }
                }

                UriType.VoucherDetail -> {
                    val id = nextId
                    if (id != null && Realm.getDefaultInstance().use { realm ->
                               realm.where(Voucher::class.java).equalTo("id", id).findFirst() != null
                           }) {
                        // Target exists, keep the prepared intent
                    } else {
                        nextIntent = Intent(applicationContext, VouchersActivity::class.java).apply {
                            putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, true)
                        }
                    }
                }

                else -> {
                }
            }

            startNextActivityAndFinish()
        }
    }

    /**
     * Opens the vouchers list without the not-found flag; it does not finish, so callers rely on
     * startNextActivityAndFinish for that.
     */
    private fun startVouchers() = Intent(this, VouchersActivity::class.java)
            .apply {
                putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, false)
            }
            .let(this::startActivity)

    /**
     * Opens nextIntent if set; otherwise the stored homepage handler decides. Unknown types fall
     * back to WebView, unknown list values fall back to All, and no handler at all opens the
     * vouchers list. The tutorial flag is cleared whenever a destination opens.
     */
    private fun startNextActivityAndFinish() {
        nextIntent?.let {
            startActivity(it)
        } ?: run {
            if (AppData.homepageHandlerType != null) {
                val type = Handler.Type.values().find { it.value == AppData.homepageHandlerType } ?: Handler.Type.WebView
                when (type) {
                    Handler.Type.WebView -> {
                        startActivity(Intent(this, MagazineActivity::class.java).apply {
                            putExtra(WebViewActivity.Extras.WebViewUrl.name, null as String?)
                            putExtra(WebViewActivity.Extras.WebViewId.name, AppData.homepageHandlerValue)
                        })
                    }
                    Handler.Type.VouchersList -> {
                        when (Handler.VouchersListValue.values().find { it.value == AppData.homepageHandlerValue } ?: Handler.VouchersListValue.All) {
                            Handler.VouchersListValue.All -> {
                                startVouchers()
                            }
                            Handler.VouchersListValue.Favorites -> {
                                VouchersActivity.FilterContainer()
                                        .apply {
                                            // The favorites list is limited to the country from
                                            // determineLocation when one is found; without one, no
                                            // country filter is set.
                                            AppData.determineLocation()?.let {
                                                setExclusiveCountry(it)
                                            }
                                            favorites = true
                                        }
                                        .let {
                                            Intent(this, VouchersActivity::class.java).apply {
                                                it.toIntent(this)
                                                startActivity(this)
                                            }
                                        }
                            }
                        }
                    }
                    Handler.Type.NearbyShops -> {
                        startActivity(Intent(this, NearbyShopsActivity::class.java))
                    }
                    else -> {
                        startVouchers()
                    }
                }
            } else {
                startVouchers()
            }
        }

        AppData.shouldShowTutorial = false
        finish()
    }

    /**
     * Disposes each step's disposables, so step work still running cannot call back into a
     * destroyed activity.
     */
    override fun onDestroy() {
        processingSteps.forEach {
            it.disposables.dispose()
        }
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    private fun setProgressViews(percent: Int) {
        findViewById<ProgressBar>(R.id.progressBar).progress = percent
        findViewById<TextView>(R.id.progressPercent).text = " - $percent%"
    }

    /**
     * Logs the error, hides the progress area and turns the continue button into repeat, which
     * restarts from the first step because startProcessing resets stepsDone.
     */
    private fun repeatWithError(e: Throwable) {
        Log.e("AGGREGATE_ACTIVITY", "error in aggregate", e)
        findViewById<LinearLayout>(R.id.progressWrapper).let { it.hide(false) }
        findViewById<Button>(R.id.continueButton).apply {
            text = getString(R.string.action_repeat)
            setOnClickListener { startProcessing() }
            show()
        }

        showAggregateError(e)
    }

    /**
     * Deletes every Realm object in one transaction and clears the stored aggregate data, then
     * loads from scratch. A given event id is stored, and only a positive one is sent as the
     * OneSignal eventId tag.
     */
    private fun resetDbAndProcess(newEventId: Int?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.deleteAll() }
        }

        AppData.clearAggregateData()

        if (newEventId != null) {
            AppData.eventId = newEventId
            if (newEventId > 0) {
                OneSignal.sendTag("eventId", newEventId.toString())
            }
        }

        startProcessing()
    }
}
