/*
 * Checks that an account stored in the AccountManager becomes a live session again when the
 * authentication screen starts. It also checks that logout removes both the session and the
 * account before returning to that screen.
 */
package cz.raldaria.eventmobile.activity

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent

import cz.raldaria.eventmobile.activity.auth.AggregateActivity
import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @get:Rule
    val appState = AppState()

    /**
     * Runs when JUnit builds the test instance, once per test method.
     */
    private val server = ReplacementServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun accounts() = AccountManager.get(context).getAccountsByType("cz.raldaria.eventmobile")

    @Test
    fun theSessionIsRestoredFromTheAccountAndLogoutEndsIt() {
        AppData.eventId = server.eventId()
        val email = signedIn(server)
        // An Inactive state with an account present is what the authentication screen restores
        // from.
        Session.state = Session.State.Inactive

        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        assertTrue(Session.isLoggedIn)
        assertEquals(email, Session.userId)
        assertEquals(AggregateActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        Session.logout(context, screen)
        // Logout finishes in the background, so the test polls until both effects appear.
        waitFor("the logout") { !Session.isLoggedIn && accounts().isEmpty() }
        var next: Intent? = null
        // Each poll takes the next started intent off the queue and stops at the first one that
        // names a component.
        waitFor("the authentication screen") { next = shadowOf(screen).nextStartedActivity; next?.component != null }
        assertEquals(AuthenticationActivity::class.java.name, next!!.component!!.className)
    }
}
