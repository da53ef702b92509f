/*
 * Opens the web view screen from a service-style starting intent and checks what the page
 * receives: the URL it loads and the headers built from Session and AppData. The AppData values
 * are set before the activity is built, because the asserted headers carry exactly those values.
 * The page's script is never run. Instead the test fetches the JavaScript interfaces the activity
 * registered, by their names, and calls them as the script would. It also checks what the activity
 * starts in response.
 */
package cz.raldaria.eventmobile.activity.web

import android.os.Looper
import android.os.Message
import android.webkit.WebView

import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.activity.web.jsinterface.DataMeInterface
import cz.raldaria.eventmobile.activity.web.jsinterface.VoucherDetailInterface
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    @get:Rule
    val appState = AppState()

    @Test
    fun aPageGetsTheHeadersItAccepts() {
        val server = ReplacementServer.start()
        AppData.eventId = server.eventId()
        signedIn(server)
        syncEvent()
        AppData.language = "cs"
        AppData.location = "SVK"
        AppData.hasCzShops = true
        AppData.hasSvkShops = true

        // Built from startingIntentFromService with a null second argument and 1, the same intent
        // a service would use to open the screen.
        val screen = Robolectric.buildActivity(WebViewActivity::class.java,
            WebViewActivity.startingIntentFromService(RuntimeEnvironment.getApplication(), null, 1)).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(screen.findViewById<WebView>(R.id.mWebView))

        assertEquals("https://app.magazine-portal.example/magazine", page.lastLoadedUrl)
        val headers = page.lastAdditionalHttpHeaders
        assertEquals(Session.accessToken, headers["X-EM-User-Token"])
        assertEquals("cs", headers["X-EM-Language"])
        assertEquals("SVK", headers["X-EM-Country"])
        assertEquals("LightMode", headers["X-EM-Visual-Mode"])

        (page.getJavascriptInterface("showVoucher") as VoucherDetailInterface).postMessage("5")
        val voucher = shadowOf(screen).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name, voucher.component!!.className)
        assertEquals(5, voucher.getIntExtra(VoucherDetailActivity.Extras.VoucherId.name, -1))

        // The server marks the user paid first, so only a real reload triggered by reloadDataMe
        // can turn the session's payment state to PAID.
        server.markPaid(Session.userId)
        (page.getJavascriptInterface("reloadDataMe") as DataMeInterface).postMessage()
        // The reload runs asynchronously, so this polls rather than asserting once.
        waitFor("the reloaded payment state") { Session.getPaymentState() == PaymentState.PAID }

        // A window that the page's script opens, with no tapped link, opens nothing.
        assertFalse(page.webChromeClient.onCreateWindow(screen.findViewById(R.id.mWebView), false, false, Message()))
        // Null means the refused window started no activity.
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
