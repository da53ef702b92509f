/*
 * Drives the sync screen through its outcomes against the replacement server: a first run with the
 * tutorial, no connection, a deep link, a stored push and a change of event. Every screen built by
 * start() is recorded so close() can tear it down. The sync runs in the background, so tests poll
 * with waitFor until the screen shows its end or finishes itself. Tests that set
 * shouldShowTutorial to false let the screen leave on its own instead of waiting for the enter
 * button.
 */
package cz.raldaria.eventmobile.activity.auth

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class AggregateActivityTest {

    @get:Rule
    val appState = AppState()

    private val server = ReplacementServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Controllers of every screen opened in the current test, kept for close().
     */
    private val screens = mutableListOf<ActivityController<AggregateActivity>>()

    private fun start(intent: Intent = Intent(context, AggregateActivity::class.java)) =
        Robolectric.buildActivity(AggregateActivity::class.java, intent).setup().also { screens += it }.get()

    /** A screen left open would go on hearing the next test's sync. */
    @After
    fun close() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Reads and removes the next intent this screen started.
     */
    private fun AggregateActivity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun theFirstSyncShowsItsProgressAndTheTutorialThenEntersTheHomeScreen() {
        Session.state = Session.State.Anonymous
        val screen = start()
        // The tutorial video area is already shown right after start, while the sync runs.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.videoWrapper).visibility)

        val enter = screen.findViewById<Button>(R.id.continueButton)
        waitFor("the end of the sync") { enter.visibility == View.VISIBLE }
        // When the sync ends, the progress reads " - 100%" and the button is labelled as the enter
        // action.
        assertEquals(" - 100%", screen.findViewById<TextView>(R.id.progressPercent).text.toString())
        assertEquals(screen.getString(R.string.action_enter), enter.text.toString())
        assertTrue(Realm.getDefaultInstance().where(Voucher::class.java).findAll().isNotEmpty())

        enter.performClick()
        assertEquals(VouchersActivity::class.java.name, screen.next().component!!.className)
        // Entering also finishes the sync screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutConnectionItOffersToRepeat() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be restored before repeating.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val screen = start()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noConnectionWrapper).visibility)

        shadowOf(manager).setActiveNetworkInfo(network)
        screen.findViewById<Button>(R.id.repeatButton).performClick()
        // Repeat hides the offline panel at once, before the new sync has finished.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.noConnectionWrapper).visibility)
        waitFor("the end of the sync") { screen.findViewById<View>(R.id.continueButton).visibility == View.VISIBLE }
    }

    @Test
    fun aLinkToAVoucherOpensItAfterTheSync() {
        AppData.shouldShowTutorial = false
        // The trailing number of the link's last segment, 9 in dezert-9, becomes the voucher id of
        // the detail screen.
        val screen = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/kupon/dezert-9")))
        waitFor("the voucher") { screen.isFinishing }

        val next = screen.next()
        assertEquals(VoucherDetailActivity::class.java.name, next.component!!.className)
        assertEquals(9, next.getIntExtra(VoucherDetailActivity.Extras.VoucherId.name, -1))
    }

    @Test
    fun aPendingPushIsRoutedAtTheEnd() {
        AppData.shouldShowTutorial = false
        AppData.notificationType = "voucher"
        AppData.notificationValue = 5
        val screen = start()
        waitFor("the voucher") { screen.isFinishing }

        assertEquals(5, screen.next().getIntExtra(VoucherDetailActivity.Extras.VoucherId.name, -1))
        // Routing the push clears the stored type.
        assertEquals(null, AppData.notificationType)
    }

    @Test
    fun anotherEventWipesTheDataAndSyncsAgain() {
        AppData.shouldShowTutorial = false
        // An event id that differs from the server's, with an old last update, stands for data of
        // another event.
        AppData.eventId = server.eventId() + 100
        AppData.lastUpdate = "2026-01-01T00:00:00+0000"
        val screen = start()
        waitFor("the new event") { screen.isFinishing }

        // After the new sync, the stored event and last update match the server's.
        assertEquals(server.eventId(), AppData.eventId)
        assertEquals(server.generationDate(), AppData.lastUpdate)
        // Runs what is still queued on the main looper before close() destroys the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
