/*
 * Checks which screen the splash forwards to. With no stored state it is authentication; with a
 * stored anonymous session it follows the homepage handler type and value kept in AppData. The
 * splash must finish during setup, and its started intent is what each case inspects.
 */
package cz.raldaria.eventmobile.activity

import android.content.Intent

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.activity.shop.NearbyShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.activity.web.MagazineActivity
import cz.raldaria.eventmobile.activity.web.WebViewActivity
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {

    @get:Rule
    val appState = AppState()

    private fun start(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    /**
     * Stores what a returning anonymous user leaves behind: a state, a last update and the
     * homepage handler; the value defaults to 0 for handler types that take none.
     */
    private fun storedSession(handlerType: String?, handlerValue: Int = 0) {
        Session.state = Session.State.Anonymous
        AppData.lastUpdate = "2026-12-01T10:00:00+0000"
        AppData.homepageHandlerType = handlerType
        AppData.homepageHandlerValue = handlerValue
    }

    @Test
    fun aFreshInstallOpensAuthentication() {
        assertEquals(AuthenticationActivity::class.java.name, start().component!!.className)
    }

    @Test
    fun aStoredSessionOpensTheHomeScreenOfTheEvent() {
        // No handler falls back to the vouchers list.
        storedSession(null)
        assertEquals(VouchersActivity::class.java.name, start().component!!.className)

        // The favorites value of a vouchers-list handler reaches the list as its favorites filter.
        storedSession(Handler.Type.VouchersList.value, Handler.VouchersListValue.Favorites.value)
        val favourites = start()
        assertEquals(VouchersActivity::class.java.name, favourites.component!!.className)
        assertTrue(VouchersActivity.FilterContainer.fromData(favourites).favorites)

        // A web-view handler opens MagazineActivity and passes 3 on as the web view id.
        storedSession(Handler.Type.WebView.value, 3)
        val page = start()
        assertEquals(MagazineActivity::class.java.name, page.component!!.className)
        assertEquals(3, page.getIntExtra(WebViewActivity.Extras.WebViewId.name, -1))

        storedSession(Handler.Type.NearbyShops.value)
        assertEquals(NearbyShopsActivity::class.java.name, start().component!!.className)
    }
}
