/*
 * Tests the payment screens: the gateway page in GoPayActivity and the unlock action of the
 * vouchers list. The gateway test cannot pay through the page. It marks the user paid on the
 * replacement server, then plays the redirect by calling the page client's onPageFinished with the
 * screen's own redirect URL. That makes the screen load the payment state and close.
 */
package cz.raldaria.eventmobile.activity.payment

import android.os.Looper
import android.view.View
import android.webkit.WebView

import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    @get:Rule
    val appState = AppState()

    @Test
    fun theGatewayPageLoadsAndItsRedirectReloadsThePaymentState() {
        val server = ReplacementServer.start()
        AppData.eventId = server.eventId()
        val email = signedIn(server)
        val screen = Robolectric.buildActivity(GoPayActivity::class.java).setup().visible().get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.mWebView))
        waitFor("the gateway page") { web.lastLoadedUrl != null }
        // The gateway page is loaded over https.
        assertTrue(web.lastLoadedUrl.startsWith("https://"))

        // The user pays on the gateway's side: only the server's own call can do it.
        server.markPaid(email)
        // redirectUrl is private, so it is read by reflection; renaming the field makes
        // getDeclaredField throw.
        val redirect = screen.javaClass.getDeclaredField("redirectUrl").apply { isAccessible = true }.get(screen) as String
        web.webViewClient.onPageFinished(screen.findViewById(R.id.mWebView), redirect)
        waitFor("the payment state") { Session.getPaymentState() == PaymentState.PAID }
        // Runs what is queued on the main looper before checking that the screen finished.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(PaymentState.PAID, Session.getPaymentState())
    }

    @Test
    fun theUnlockActionOfTheVouchersListOpensTheMagazinePage() {
        val server = ReplacementServer.start()
        AppData.eventId = server.eventId()
        signedIn(server)
        // The list is built on synced event data.
        syncEvent()
        val list = Robolectric.buildActivity(VouchersActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewById<View>(R.id.unlockButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(MagazineUnlockActivity::class.java.name, next.component!!.className)

        // The unlock screen is built from the intent the list started, so it receives that
        // intent's extras.
        val unlock = Robolectric.buildActivity(MagazineUnlockActivity::class.java, next).setup().visible().get()
        val web = shadowOf(unlock.findViewById<WebView>(R.id.mWebView))
        waitFor("the magazine page") { web.lastLoadedUrl != null }
    }
}
