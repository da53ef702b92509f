/*
 * Runs a GoPay payment inside a WebView. onCreate calls getGoPayData, which builds a Retrofit
 * PaymentApi, fetches the gateway and redirect URLs, configures the WebView and loads the gateway
 * page. onPageFinished reads the redirectUrl stored by the response and reloads the user's
 * vouchers once the redirect page appears; the JavaScript bridge and the back button reload them
 * too. The activity finishes with RESULT_CANCELED when the client cannot be built or a URL is
 * missing. It finishes plainly when the session is already purchased or the payment state
 * publisher emits PAID.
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
import cz.raldaria.eventmobile.util.PackageUtil.Flavor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class GoPayActivity : DrawerActivity(R.layout.activity_web_view) {

    /**
     * Gateway page URL from the payment response; it is loaded once the response arrives.
     */
    private var homeUrl: String? = null
    /**
     * Page that marks the end of the payment; onPageFinished compares every finished URL against
     * it.
     */
    private var redirectUrl: String? = null
    /**
     * Short animation duration for the loader fades; onCreate sets it before getGoPayData, because
     * the fades unwrap it with !!.
     */
    private var animTime: Int? = null

    @SuppressLint("CheckResult")
    private fun getGoPayData() {
        // The app's version name goes to BaseClient together with the app name.
        var version: String
        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Fallback version used when the package lookup fails.
            version = "0.1.0"
        }
        // Any exception while building the client or the API yields null, which cancels the screen
        // below.
        val api: PaymentApi? =
            try {
                val client: OkHttpClient = BaseClient(version, getString(R.string.app_name)).getClient()
                Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://payments.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(PaymentApi::class.java)
            } catch (e: Exception) {
                null
            }
        if (api == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // Uses the current event id and the session access token; !! throws if no token is
        // present. The error callback passes a retry that re-runs this whole method and a cancel
        // that finishes with RESULT_CANCELED.
        api
            .getGoPayData(AppData.eventId, Session.accessToken!!)
            .bindOnBackOutOnMain(this)
            .doOnSubscribe {
                findViewById<ProgressBar>(R.id.mWebViewLoader).fadeIn(animTime!!)
            }
            .subscribe({ response: PaymentResponseModel ->
                homeUrl = response.gwUrl
                redirectUrl = response.redirectionUrl
                // Both URLs are needed: one to load the page, the other to detect its end.
                if (homeUrl.isNullOrEmpty() || redirectUrl.isNullOrEmpty()) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return@subscribe
                }

                findViewById<ProgressBar>(R.id.mWebViewLoader).fadeOut(animTime!!)

                findViewById<WebView>(R.id.mWebView).run {
                    settings.run {
                        builtInZoomControls = false
                        // Payment pages are always fetched from the network, never from the
                        // WebView cache.
                        cacheMode = WebSettings.LOAD_NO_CACHE

                        // Identify the app flavor to the payment pages
                        settings.userAgentString = when (
                            Flavor.values().firstOrNull { it.type == "apetitpiknik" } ?: Flavor.DnyMarianne
                        ) {
                            Flavor.ShoppingFever -> "eventmobile.android.ShoppingFever"
                            Flavor.DnyMarianne -> "eventmobile.android.DnyMarianne"
                            Flavor.ApetitPiknik -> "eventmobile.android.ApetitPiknik"
                        } + "/1.0.1 default_webview_user_agent"
                    }
                }

                findViewById<WebView>(R.id.mWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
                findViewById<WebView>(R.id.mWebView).webChromeClient = object: WebChromeClient() {
                    // The link under the touch is opened in an external app instead of a new
                    // window. Returning false means the WebView creates no window itself. With no
                    // link under the touch (a window opened by script) nothing opens.
                    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                        val href = view.hitTestResult
                        val hrefUrl = href.extra ?: return false
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hrefUrl)))
                        return false
                    }
                }
                findViewById<WebView>(R.id.mWebView).webViewClient = WebViewClient()
                findViewById<WebView>(R.id.mWebView).settings.javaScriptEnabled = true
                // Replaces the plain WebViewClient set just above.
                findViewById<WebView>(R.id.mWebView).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        Log.e("page", "loaded: $url")
                        super.onPageFinished(view, url)
                        // Compare the URLs without their scheme; reload vouchers once the redirect page is reached
                        val redirect = redirectUrl?.replace("https", "")?.replace("http", "")
                        val current = url?.replace("https", "")?.replace("http", "")
                        // A containment test in either direction lets extra query parts on either
                        // URL still match.
                        if (redirect?.contains(current!!) == true || current?.contains(redirect!!) == true) {
                            loadUserVouchersData({})
                        }
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String
                    ): Boolean {
                        // Returning false lets the WebView load every navigation itself, with no
                        // external app involved.
                        return false
                    }
                }
                // Page script can reach this bridge under the name "reloadDataMe"; the callback
                // given to DataMeInterface reloads the vouchers.
                findViewById<WebView>(R.id.mWebView).addJavascriptInterface(
                    DataMeInterface {
                        loadUserVouchersData({})
                    },
                    "reloadDataMe"
                )
                // The X-EM-Visual-Mode header goes only with this first request, not with later
                // navigations.
                findViewById<WebView>(R.id.mWebView).loadUrl(
                    homeUrl!!,
                    hashMapOf("X-EM-Visual-Mode" to AppData.getDarkModeValue())
                )
            }, { throwable ->
                throwable.handleNetworkError(applicationContext, { getGoPayData() }, { setResult(RESULT_CANCELED); finish() })
            })
    }

    override fun onBackPressed() {
        // Vouchers are reloaded before leaving, so a payment finished without reaching the
        // redirect page still shows up.
        loadUserVouchersData({})
        super.onBackPressed()
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An already purchased session closes the screen before any network request is made.
        if (Session.isPurchased) {
            finish()
            return
        }
        animTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        getGoPayData()
        // A PAID state closes the screen whichever way the payment finished; every other state is
        // ignored.
        Session.mPaymentStatePublisher.bindOutOnMain(this).subscribe {
            when (it) {
                PaymentState.PAID -> {
                    finish()
                }
                else -> {}
            }
        }
    }

    override fun onResume() {
        // Sets the drawer's active item to -1 before the base class resumes.
        AppData.activeDrawerItem = -1
        super.onResume()
    }
}
