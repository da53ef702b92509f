/*
 * Launch screen that applies the stored app language, sends the user to exactly one next screen
 * and then finishes. Users with no session, meaning neither logged in nor anonymous, or with no
 * AppData.lastUpdate, go to authentication. Otherwise user data is initialized and
 * AppData.homepageHandlerType chooses one of three screens: the magazine web view, a vouchers list
 * (all or favorites) or nearby shops. With no stored type, the plain vouchers list opens.
 */
package cz.raldaria.eventmobile.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.activity.shop.NearbyShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.activity.web.MagazineActivity
import cz.raldaria.eventmobile.activity.web.WebViewActivity
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager

import io.realm.Realm

import java.util.Locale

class SplashActivity : AppCompatActivity() {
    private val realm by lazy { Realm.getDefaultInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // let the window extend outside the screen limits
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        val context = baseContext

        // Check if language already initialized, use it's value if yes. Otherwise use default language
        val resources = context.resources
        val configuration = resources.configuration
        // The "cs" default is written to AppData, so later launches read it as already set.
        if (AppData.language == null) {
            AppData.language = "cs"
        }
        val languageCode = AppData.language!!

        val locale = Locale(languageCode)

        Locale.setDefault(locale)
        configuration.locale = locale
        // Applies the locale to the base context's resources so resource lookups match the new
        // Locale default.
        baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)

        if (opensContent()) {

            UserDataManager.afterLoginInitialize(this)

            if (AppData.homepageHandlerType != null) {
                val homepageHandlerType = AppData.homepageHandlerType
                // Finds the Type whose value equals the stored one. If none matches, the result is
                // null and the when treats it as WebView. For example, an unrecognized stored
                // value opens the magazine.
                val handlerType = Handler.Type.values().firstOrNull { it.value == homepageHandlerType }
                when (handlerType ?: Handler.Type.WebView) {
                    Handler.Type.WebView -> {
                        Log.e("WebviewActivity", "starting webview with id: " + AppData.homepageHandlerValue)
                        val webViewId = AppData.homepageHandlerValue
                        val intent = Intent(this, MagazineActivity::class.java).apply {
                            // The null URL leaves the page identified only by its id. The cast
                            // selects the String overload of putExtra.
                            putExtra(WebViewActivity.Extras.WebViewUrl.name, null as String?)
                            putExtra(WebViewActivity.Extras.WebViewId.name, webViewId)
                        }
                        startActivity(intent)
                    }
                    Handler.Type.VouchersList -> {
                        val homepageHandlerValue = AppData.homepageHandlerValue
                        // Matched the same way; an unmatched value falls back to All.
                        val type = Handler.VouchersListValue.values().firstOrNull { it.value == homepageHandlerValue }

                        when (type ?: Handler.VouchersListValue.All) {
                            Handler.VouchersListValue.All -> {
                                val intent = Intent(this, VouchersActivity::class.java)
                                intent.putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, false)
                                startActivity(intent)
                            }
                            Handler.VouchersListValue.Favorites -> {
                                val container = VouchersActivity.FilterContainer()
                                val country = AppData.determineLocation()
                                // The country filter is applied only when a location can be
                                // determined; otherwise favorites are shown with no country
                                // restriction.
                                if (country != null) {
                                    container.setExclusiveCountry(country)
                                }
                                container.favorites = true
                                val intent = Intent(this, VouchersActivity::class.java)
                                container.toIntent(intent)
                                startActivity(intent)
                            }
                        }
                    }
                    // Contact has no screen of its own here and opens the same vouchers list as
                    // the default.
                    Handler.Type.Contact -> startVouchers()
                    Handler.Type.NearbyShops -> {
                        startActivity(Intent(this, NearbyShopsActivity::class.java))
                    }
                }
            } else {
                startVouchers()
            }
        } else {
            val intent = Intent(this, AuthenticationActivity::class.java)
            startActivity(intent)
        }
        // Finishing right after starting the next activity keeps the splash screen off the back
        // stack.
        finish()
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    companion object {
        /**
         * True only when a session exists and data has been updated at least once. For example, an
         * anonymous user with a null lastUpdate gets false and goes to authentication.
         */
        fun opensContent() = (Session.isLoggedIn || Session.isAnonymous) && AppData.lastUpdate != null
    }

    /**
     * Opens the same unfiltered list as the All branch, with the not-found error flag off.
     */
    fun startVouchers() {
        val intent = Intent(this, VouchersActivity::class.java)
        intent.putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, false)
        startActivity(intent)
    }
}
