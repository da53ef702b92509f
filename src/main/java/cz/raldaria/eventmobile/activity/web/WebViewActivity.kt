/*
 * Shows a web page inside the drawer screen. The page URL comes either from a stored Webview
 * record looked up by the id extra, or from a URL passed in the intent. onCreate works out
 * homeUrl, configures the WebView's settings, clients and JavaScript bridges, and then calls
 * gotoPage, which loads homeUrl with headers built from accept types. gotoPage runs again whenever
 * a Wi-Fi or mobile network reports CONNECTED, and the page-start and page-finish callbacks drive
 * setState. homeUrl and webViewData are shared state that gotoPage and resolveCacheMode read, so
 * onCreate must set them before either one runs.
 */
package cz.raldaria.eventmobile.activity.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.github.pwittchen.reactivenetwork.library.rx2.ConnectivityPredicate
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.LollipopNetworkObservingStrategy
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.MarshmallowNetworkObservingStrategy
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.PreLollipopNetworkObservingStrategy

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.activity.web.jsinterface.DataMeInterface
import cz.raldaria.eventmobile.activity.web.jsinterface.VoucherDetailInterface
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Accept
import cz.raldaria.eventmobile.model.realm.Webview
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.util.PackageUtil.Flavor

import kotlinx.android.synthetic.main.activity_web_view.*

import java.net.URISyntaxException

open class WebViewActivity : DrawerActivity(R.layout.activity_web_view) {

    enum class State { Loading, NoConnection, Loaded }
    enum class Extras { WebViewId, WebViewUrl, WebViewName, WebViewAccepts }

    companion object {
        /**
         * Builds the same intent as startingIntent but adds FLAG_ACTIVITY_NEW_TASK, which Android
         * requires when starting an activity from a non-activity context such as a service; flags
         * is assigned, so any flags set earlier are replaced.
         */
        fun startingIntentFromService(context: Context, url: String? = null, id: Int = -1, accepts: String? = null): Intent {
            return startingIntent(context, url, id, accepts).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        /**
         * Only url, id and accepts are written; an id of -1 means no stored record, which makes
         * onCreate fall back to the url extra.
         */
        fun startingIntent(context: Context, url: String?, id: Int, accepts: String?): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(Extras.WebViewUrl.name, url)
            intent.putExtra(Extras.WebViewId.name, id)
            intent.putExtra(Extras.WebViewAccepts.name, accepts)
            return intent
        }
    }

    private var homeUrl: String? = null
    /**
     * Read lazily from the intent extras on first access, and null when the extra is absent.
     */
    val webViewUrl: String? by lazy {
        intent.extras?.getString(Extras.WebViewUrl.name)
    }
    private val webViewName: String? by lazy {
        intent.extras?.getString(Extras.WebViewName.name)
    }
    private val webViewAccepts: String? by lazy {
        intent.extras?.getString(Extras.WebViewAccepts.name)
    }
    /**
     * -1 means no stored record is used; onCreate replaces it with the id extra.
     */
    private var webViewId: Int = -1
    /**
     * The record matched by webViewId, or null when the screen was opened by URL or no record has
     * that id; resolveCacheMode and gotoPage both branch on it.
     */
    private var webViewData: Webview? = null

    @SuppressLint("CheckResult")
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.e("WebviewActivity", "url: ${webViewUrl}, id: ${webViewId}")
        // A missing extras bundle and a missing key both give -1.
        webViewId = intent.extras?.getInt(Extras.WebViewId.name, -1) ?: -1
        if (webViewId != -1) {
            // findFirst gives null when no record has this id; homeUrl then stays null and the
            // check below finishes the activity.
            webViewData = realm.where(Webview::class.java).equalTo("id", webViewId).findFirst()

            Log.e("fjoewjofi", "link: ${webViewData?.link}")

            // An empty link finishes the activity at once; a null link leaves homeUrl null, which
            // the later check catches.
            if (webViewData?.link?.isEmpty() == true) finish()
            else {
                homeUrl = webViewData?.link

                supportActionBar?.apply { title = webViewData?.name ?: "" }
            }
        }
        else if (null != webViewUrl) {
            homeUrl = webViewUrl
            supportActionBar?.apply { title = webViewName ?: "" }
        }
        else finish()

        // All three paths meet here, and the WebView is configured only when a non-empty URL was
        // found.
        if (homeUrl.isNullOrEmpty()) {
            this.finish()
        }
        else {
            mWebView.settings.apply {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                domStorageEnabled = true
                builtInZoomControls = false
                cacheMode = resolveCacheMode()
                // Picks the Flavor whose type is "apetitpiknik", or DnyMarianne if none matches;
                // with DnyMarianne the agent becomes "eventmobile.android.DnyMarianne/1.0.1
                // default_webview_user_agent".
                userAgentString = "${when(Flavor.values().firstOrNull { it.type == "apetitpiknik" } ?: Flavor.DnyMarianne) {
                    Flavor.DnyMarianne -> "eventmobile.android.DnyMarianne"
                    Flavor.ApetitPiknik -> "eventmobile.android.ApetitPiknik"
                    Flavor.ShoppingFever -> "eventmobile.android.ShoppingFever"
                }}/1.0.1 default_webview_user_agent"

                // mixedContentMode exists only from Lollipop on, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            mWebView.webChromeClient = object : WebChromeClient() {
                // Opens the link under the touch point in another app through ACTION_VIEW instead
                // of a new WebView window; returning false tells WebView that no window was
                // created.
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    val result = view.hitTestResult
                    // A window opened by script, not by a tapped link, has no link to open.
                    val data = result.extra ?: return false
                    val context = view.context
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                    context.startActivity(browserIntent)
                    return false
                }
            }

            mWebView.webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith("intent://")) {
                        try {
                            val context = view.context
                            // A malformed URL throws URISyntaxException, which is logged below and
                            // falls through to return false.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME )
                            if (intent != null) {
                                // With the component and selector cleared and BROWSABLE added,
                                // only activities that accept browsable intents can receive it.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                view.stopLoading()

                                val packageManager = context.packageManager
                                val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                                if (info != null) {
                                    context.startActivity(intent)
                                }

                                return true
                            }
                        } catch (e: URISyntaxException) {
                            Log.e(WebViewActivity::class.java.name, "Can't resolve intent://", e)
                        }

                    }

                    return false
                }

                // Every navigation, including reloads triggered by connectivity, shows the loader
                // first.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    setState(State.Loading)
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    setState(State.Loaded)
                    // The activity title follows the page title, and is empty when the page has
                    // none.
                    title = view?.title ?: ""
                    super.onPageFinished(view, url)
                }
            }

            // Page scripts reach this as "reloadDataMe"; it calls loadUserVouchersData with an
            // empty callback.
            mWebView.addJavascriptInterface(DataMeInterface {
                loadUserVouchersData({ })
            }, "reloadDataMe")

            // Page scripts reach this as "showVoucher", and it is given this activity.
            mWebView.addJavascriptInterface(VoucherDetailInterface(this), "showVoucher")

            // Clear webview cache if locale changed
            if (AppData.lastWebViewLocale != AppData.language) {
                // On first use the locale is only recorded; the cache is cleared only when a
                // stored locale differs, e.g. stored "cs" and language "en" clears the cache and
                // stores "en".
                if (AppData.lastWebViewLocale != null) {
                    mWebView.clearCache(true)
                }

                AppData.lastWebViewLocale = AppData.language
            }
        }

        // The observing strategy is chosen by API level: 23 and up Marshmallow, 21–22 Lollipop,
        // and anything older pre-Lollipop.
        val connectivityObserver = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> MarshmallowNetworkObservingStrategy()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> LollipopNetworkObservingStrategy()
            else -> PreLollipopNetworkObservingStrategy()
        }.observeNetworkConnectivity(this@WebViewActivity).bindOnBackOutOnMain(this@WebViewActivity)

        // Only Wi-Fi and mobile events pass the filter, and each CONNECTED event reloads homeUrl,
        // so a page that failed offline is retried when the network comes back.
        connectivityObserver
            .filter(ConnectivityPredicate.hasType(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE))
            .subscribe({
                when (it.state()) {
                    NetworkInfo.State.CONNECTED -> gotoPage()
                    else -> {}
                }
            })

        // Initial load; gotoPage returns early when homeUrl is null.
        gotoPage()
    }

    override fun onResume() {
        // Set before super.onResume, so the value is already -1 when DrawerActivity's resume runs.
        AppData.activeDrawerItem = -1

        super.onResume()
    }

    @SuppressLint("MissingSuperCall")
    override  fun onSaveInstanceState(outState: Bundle) {
        // Stores the current page URL, toolbar title and id under the same keys the intent uses.
        outState.putString(Extras.WebViewUrl.name, mWebView.url)
        outState.putString(Extras.WebViewName.name, supportActionBar?.title.toString())
        outState.putInt(Extras.WebViewId.name, webViewId)
    }

    override fun onBackPressed() {
        // Back first steps through the WebView history; only when that history is empty does the
        // activity handle back.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Each state shows exactly one of the web view, the loader and the no-connection view, and
     * hides the other two.
     */
    fun setState(value: State) {
        when (value) {
            State.Loading -> {
                mWebView.hide()
                mWebViewLoader.show()
                mWebViewNoConnection.hide()
            }

            State.NoConnection -> {
                mWebView.hide()
                mWebViewLoader.hide()
                mWebViewNoConnection.show()
            }

            State.Loaded -> {
                mWebView.show()
                mWebViewLoader.hide()
                mWebViewNoConnection.hide()
            }
        }
    }

    /**
     * Open so subclasses can choose another mode. Record modes 0 and 1 give cache-first, any other
     * mode gives no cache, and no record gives LOAD_DEFAULT; for example, mode 2 gives
     * LOAD_NO_CACHE.
     */
    open fun resolveCacheMode(): Int = webViewData?.let {
        when (it.mode) {
            0, 1 -> WebSettings.LOAD_CACHE_ELSE_NETWORK
            2 -> WebSettings.LOAD_NO_CACHE
            else -> WebSettings.LOAD_NO_CACHE
        }
    } ?: WebSettings.LOAD_DEFAULT

    /**
     * Without a record homeUrl loads with no extra headers; with a record, headers come from
     * either the accepts extra or the record's acceptObjects, depending on isValid.
     */
    fun gotoPage() {
        if (homeUrl == null)
            return
        if (webViewData != null) {
            // When isValid is false, the comma-separated accepts extra is split and each part is
            // matched by acceptTypeOf; without that extra the header map is empty.
            if (!webViewData!!.isValid) {
                mWebView.loadUrl(
                    homeUrl,
                    mapLifecycleHeaders(
                        webViewAccepts
                            ?.split(",")
                            ?.map { acceptTypeOf(it) }
                            ?: emptyList()
                    )
                )
            }
            else {
                mWebView.loadUrl(
                    homeUrl,
                    mapLifecycleHeaders(
                        webViewData!!.acceptObjects.map { accept ->
                            accept.type?.let { acceptTypeOf(it) } ?: Accept.AcceptType.UserToken
                        }
                    )
                )
            }
        }
        else {
            mWebView.loadUrl(homeUrl)
        }
    }

    // Unknown types fall back to the user token
    private fun acceptTypeOf(type: String): Accept.AcceptType =
        Accept.AcceptType.values().filter { it.type == type }.firstOrNull() ?: Accept.AcceptType.UserToken

    /**
     * Adds one header per type, skipping types whose value is null, except VisualMode, which is
     * always added. A repeated type writes the same key again, so each header appears once; for
     * example, [UserToken, Language] with no access token gives only X-EM-Language.
     */
    private fun mapLifecycleHeaders(types: List<Accept.AcceptType>): HashMap<String, String> {
        val headers = HashMap<String, String>()
        for (type in types) {
            when (type) {
                Accept.AcceptType.UserToken -> Session.accessToken?.let { token -> headers["X-EM-User-Token"] = token }
                Accept.AcceptType.Language -> AppData.language?.let { language -> headers["X-EM-Language"] = language }
                Accept.AcceptType.Country -> AppData.determineLocation()?.let { location -> headers["X-EM-Country"] = location }
                Accept.AcceptType.VisualMode -> headers["X-EM-Visual-Mode"] = AppData.getDarkModeValue()
            }
        }
        return headers
    }

}
