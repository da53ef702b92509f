/*
 * Exercises the navigation drawer and opened push notifications against the replacement server,
 * with the AppState rule around each test. The drawer test syncs the event anonymously, opens the
 * vouchers screen and clicks menu rows, reading each launch from the activity's shadow. The push
 * test sends one open result through the OneSignal handler before and after a sync and compares
 * where it lands.
 */
package cz.raldaria.eventmobile.activity

import android.content.Context
import android.os.Looper

import androidx.recyclerview.widget.RecyclerView

import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload

import cz.raldaria.eventmobile.activity.auth.AggregateActivity
import cz.raldaria.eventmobile.activity.settings.ProfileActivity
import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.activity.web.WebViewActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.notification.OneSignalNotificationHandler
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.syncEvent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @get:Rule
    val appState = AppState()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theDrawerOpensTheScreensOfTheEventsMenu() {
        ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
        val screen = Robolectric.buildActivity(VouchersActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = screen.findViewById<RecyclerView>(R.id.mDrawerMenuRecyclerView)
        // The synced event gives the drawer five rows.
        assertEquals(5, menu.adapter!!.itemCount)

        // Clicks the row at a position, lets the main looper run the click, and returns the intent
        // the vouchers screen started, or null if none.
        fun open(position: Int) = menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            .also { shadowOf(Looper.getMainLooper()).idle() }.let { shadowOf(screen).nextStartedActivity }
        // Row 2 opens a web page with id 1, and row 4 opens the shops list.
        val page = open(2)
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(1, page.getIntExtra(WebViewActivity.Extras.WebViewId.name, -1))
        assertEquals(ShopsActivity::class.java.name, open(4).component!!.className)

        // The profile entry is a separate view, outside the menu list.
        screen.findViewById<android.view.View>(R.id.nav_profile).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun anOpenedPushIsKeptForTheSyncWhichOpensItOnceTheAppHasItsData() {
        val result = OSNotificationOpenResult().apply {
            notification = OSNotification().apply {
                payload = OSNotificationPayload().apply { additionalData = JSONObject().put("type", "voucher").put("id", 5) }
            }
        }
        fun opened() = OneSignalNotificationHandler(context).notificationOpened(result)
            .let { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className }
        assertEquals(SplashActivity::class.java.name, opened())
        // Before any sync the push is only stored, type and id, in AppData, and the splash is
        // opened instead.
        assertEquals("voucher", AppData.notificationType)
        assertEquals(5, AppData.notificationValue)

        ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
        // Once the event data exists, the same push goes to AggregateActivity.
        assertEquals(AggregateActivity::class.java.name, opened())
    }
}
