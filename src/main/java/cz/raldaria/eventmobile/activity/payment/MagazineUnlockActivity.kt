/*
 * Shows a payment gateway page for the current event in a WebView and closes once the session is
 * unlocked or paid. onCreate leaves at once if Session.isUnlocked is already set; otherwise it
 * reads the short animation time, calls getMagazineData and watches
 * Session.mPaymentStatePublisher. getMagazineData builds a Retrofit PaymentApi, requests the
 * gateway and redirect URLs, then sets up the WebView and loads the gateway URL.
 * loadUserVouchersData is called when a finished page matches the redirect URL, when page script
 * calls the reloadDataMe interface, and on back press. A failed client build, a missing URL or an
 * error body ends the activity with RESULT_CANCELED.
 */
package cz.raldaria.eventmobile.activity.payment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.activity.web.jsinterface.DataMeInterface
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.PaymentApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.payment.PaymentResponseModel
import cz.raldaria.eventmobile.util.PackageUtil
import java.util.HashMap
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class MagazineUnlockActivity :  DrawerActivity(R.layout.activity_web_view) {
    /**
     * Gateway URL from the response, loaded into the WebView.
     */
    private var homeUrl: String? = null
    /**
     * Compared against every finished page URL to decide when to reload voucher data.
     */
    private var redirectUrl: String? = null
    /**
     * Set in onCreate before getMagazineData runs, because both fade calls unwrap it with !!.
     */
    private var animTime: Int? = null

    @SuppressLint("CheckResult")
    private fun getMagazineData() {
        // Falls back to "0.1.0" when the package info lookup fails, so BaseClient always gets a
        // version string.
        val versionName: String = try {
            val pInfo = applicationContext.packageManager.getPackageInfo(
                applicationContext.packageName,
                0
            )
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }

        // Any exception while building the client or the Retrofit instance becomes null, which
        // cancels the activity just below.
        val changelog: PaymentApi? = try {

            val websiteClient =
                BaseClient(versionName, applicationContext.getString(R.string.app_name))


            Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("https://app.magazine-portal.example")
                .addConverterFactory(GsonConverterFactory.create())
                .callFactory(websiteClient.getClient())
                .build()
                .create(PaymentApi::class.java)

        } catch (e: Exception) {
            null
        }

        if (changelog ==null){
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val event_id = AppData.eventId
        // Requires a logged-in session; a null access token throws here before any request is
        // made.
        val auth_token = Session.accessToken!!

        changelog
            .getMagazineData(
                event_id,
                auth_token
            )
            .bindOnBackOutOnMain(this)
            .doOnSubscribe { this.findViewById<ProgressBar>(R.id.mWebViewLoader).fadeIn(animTime!!) }
            .subscribe({ magazineAccessModel: PaymentResponseModel ->
                homeUrl = magazineAccessModel.gwUrl
                redirectUrl = magazineAccessModel.redirectionUrl
                // `or` evaluates both sides, and either URL being null or empty cancels the
                // activity before the loader fades out or the WebView is touched.
                if(homeUrl.isNullOrEmpty() or redirectUrl.isNullOrEmpty()){
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return@subscribe
                }

                this.findViewById<ProgressBar>(R.id.mWebViewLoader).fadeOut(animTime!!)

                // setup settings for webview
                this.findViewById<WebView>(R.id.mWebView).getSettings()
                    .setBuiltInZoomControls(false)
                this.findViewById<WebView>(R.id.mWebView).getSettings()
                    .setCacheMode(WebSettings.LOAD_NO_CACHE)
                // Takes whichever Flavor has type "apetitpiknik", or DnyMarianne if none matches.
                val flavor = PackageUtil.Flavor.values().firstOrNull { it.type == "apetitpiknik" }
                    ?: PackageUtil.Flavor.DnyMarianne
                // The when has no else branch and covers the three Flavors, so any new Flavor
                // needs its own branch here. For ApetitPiknik the full agent string becomes
                // "eventmobile.android.ApetitPiknik/1.0.1 default_webview_user_agent".
                val agentPrefix = when (flavor) {
                    PackageUtil.Flavor.ShoppingFever -> "eventmobile.android.ShoppingFever"
                    PackageUtil.Flavor.DnyMarianne -> "eventmobile.android.DnyMarianne"
                    PackageUtil.Flavor.ApetitPiknik -> "eventmobile.android.ApetitPiknik"
                }
                this.findViewById<WebView>(R.id.mWebView).getSettings()
                    .setUserAgentString(agentPrefix + "/1.0.1 default_webview_user_agent")
                this.findViewById<WebView>(R.id.mWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
                this.findViewById<WebView>(R.id.mWebView)
                    .setWebChromeClient(object : WebChromeClient() {
                        override fun onCreateWindow(
                            view: WebView,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: Message
                        ): Boolean {
                            // The popup URL comes from the link under the last touch and opens
                            // outside the app; returning false means no new WebView window is
                            // created and resultMsg is never sent. A window opened by script,
                            // with no link under the touch, opens nothing.
                            val result = view.hitTestResult
                            // hitTestResult.extra is null when no link is under the touch, and
                            // then nothing is opened.
                            val popupUrl = result.extra ?: return false
                            view.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(popupUrl)
                                )
                            )
                            return false
                        }
                    })

                // Force links and redirects to open in the WebView instead of in a browser
                this.findViewById<WebView>(R.id.mWebView).webViewClient = WebViewClient()

                // Enable Javascript
                this.findViewById<WebView>(R.id.mWebView).settings.javaScriptEnabled = true

                // This replaces the plain WebViewClient assigned a few lines above; only the last
                // assignment is in effect.
                this.findViewById<WebView>(R.id.mWebView).webViewClient = object : WebViewClient() {

                    override fun onPageFinished(view: WebView?, url: String?) {
                        Log.e("page","loaded: " + url)
                        super.onPageFinished(view, url)
                        val path = redirectUrl?.replace("https","")?.replace("http","")
                        val localPath = url?.replace("https","")?.replace("http","")
                        if(path?.contains(localPath!!) == true) {
                            this@MagazineUnlockActivity.loadUserVouchersData({})
                        } else if(localPath?.contains(path!!) == true) {
                            this@MagazineUnlockActivity.loadUserVouchersData({})
                        }
                    }

                    @Deprecated("Deprecated in Java", ReplaceWith("false"))
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        // Returning false lets the WebView itself load every navigated URL.
                        return false
                    }
                }

                // Page script can call this object under the name "reloadDataMe"; the callback
                // given to DataMeInterface reloads voucher data.
                this.findViewById<WebView>(R.id.mWebView).addJavascriptInterface(DataMeInterface({
                    this@MagazineUnlockActivity.loadUserVouchersData({})
                }), "reloadDataMe")

                // Set the urls to be displayed in the web component
                this.findViewById<WebView>(R.id.mWebView).loadUrl(homeUrl!!, HashMap<String, String>().apply {
                    // These extra headers go with this initial loadUrl request only, not with
                    // later navigations inside the page.
                    put("X-EM-Visual-Mode", AppData.getDarkModeValue())
                })
            }) { throwable: Throwable ->
                throwable.handleNetworkError(
                    this.applicationContext,
                    retryAction = { getMagazineData() },
                    onErrorBody = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                )
            }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("super.onBackPressed()"))
    override fun onBackPressed() {
        // Voucher data is reloaded before the default back handling closes the screen, so a
        // payment finished on the page is picked up even without the redirect match.
        loadUserVouchersData({})
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An already unlocked session skips the request and the WebView setup entirely.
        if(Session.isUnlocked){
            finish()
            return
        }

        this.supportActionBar?.setTitle(getString(R.string.title_magazine_unlock))
        // Must be assigned before getMagazineData, whose fade calls unwrap it with !!.
        animTime = this.resources.getInteger(android.R.integer.config_shortAnimTime)

        getMagazineData()

        // Any other payment state is ignored; only UNLOCKED or PAID closes the screen.
        Session.mPaymentStatePublisher
            .bindOutOnMain(this)
            .subscribe { paymentState ->
                if (paymentState == PaymentState.UNLOCKED || paymentState == PaymentState.PAID) {
                    finish()
                }
            }
    }

    override fun onResume() {
        AppData.activeDrawerItem = -1
        super.onResume()
    }
}
