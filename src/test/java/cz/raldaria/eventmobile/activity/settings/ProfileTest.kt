/*
 * Tests the profile, user editing and terms screens of a signed-in user. signIn() runs before each
 * test: it stores the server's event, signs a user in and syncs the event, so every screen starts
 * with a session and data. Terms are forced by passing user data with empty terms to
 * AppConfig.onUserDataLoaded while a profile screen is open, which raises its terms dialog. The
 * tests then accept it, accept it with expired tokens, or refuse it.
 */
package cz.raldaria.eventmobile.activity.settings

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.afollestad.materialdialogs.DialogAction

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppConfig
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import stubserver.ReplacementServer

import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @get:Rule
    val appState = AppState()

    private val server = ReplacementServer.start()
    /**
     * Set in signIn() before each test.
     */
    private lateinit var email: String

    @Before
    fun signIn() {
        AppData.eventId = server.eventId()
        email = signedIn(server)
        syncEvent()
    }

    @Test
    fun theProfileShowsTheUserAndKeepsLocationAndDarkMode() {
        val realm = Realm.getDefaultInstance()
        // Voucher 2 becomes a favourite and 3 is added then removed, so the count is 1; visiting
        // voucher 4 gives 1 used.
        VoucherFavouriteRepository.changeFavourite(realm, 2, true, false)
        VoucherFavouriteRepository.changeFavourite(realm, 3, true, false)
        VoucherFavouriteRepository.changeFavourite(realm, 3, false, false)
        VoucherVisitedRepository.changeVisited(realm, 4, true, false)
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(email, screen.findViewById<TextView>(R.id.mProfileEmail).text.toString())
        assertEquals("1", screen.findViewById<TextView>(R.id.mProfileNumFavourites).text.toString())
        assertEquals("1", screen.findViewById<TextView>(R.id.mProfileUsedNum).text.toString())

        screen.findViewById<Button>(R.id.mLocationButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The second location is stored as SVK, and its title from location_titles replaces the
        // button text.
        shadowOf(dialog).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SVK", AppData.location)
        assertEquals(screen.resources.getStringArray(R.array.location_titles)[1], screen.findViewById<Button>(R.id.mLocationButton).text.toString())

        screen.findViewById<SwitchCompat>(R.id.mNotificationSwitchButton).performClick()
        // Notifications start on, so one click turns them off.
        assertEquals(false, AppData.notifications)

        screen.findViewById<SwitchCompat>(R.id.mDarkModeSwitchButton).performClick()
        assertTrue(AppData.darkMode)
        // Switching dark mode restarts the profile screen.
        assertEquals(ProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun anotherLanguageRestartsTheScreenInIt() {
        // The default locale is process-wide; it is saved so the finally block can restore it for
        // later tests.
        val system = Locale.getDefault()
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().visible().get()
        screen.findViewById<Button>(R.id.mLanguageButton).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        try {
            assertEquals("sk", AppData.language)
            // The second language is sk; it is applied to the screen's base context and followed
            // by a restart of the profile.
            assertEquals("sk", screen.baseContext.resources.configuration.locale.language)
            assertEquals(ProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        } finally {
            Locale.setDefault(system)
        }
    }

    @Test
    fun editingStoresTheNamesAndAPasswordChangeNeedsBothFieldsAndTheRightOldOne() {
        val screen = Robolectric.buildActivity(EditUserActivity::class.java).setup().visible().get()
        screen.findViewById<EditText>(R.id.mEditUserOldPassword).setText("heslo123")
        screen.findViewById<View>(R.id.mEditUserButton).performClick()
        // An old password with no new one is caught at once with the required-field error on the
        // new password.
        assertEquals(screen.getString(R.string.error_field_required), screen.findViewById<EditText>(R.id.mEditUserPassword).error)

        // A wrong old password with a new one is refused by the server, shown in the snackbar.
        screen.findViewById<EditText>(R.id.mEditUserOldPassword).setText("heslo999")
        screen.findViewById<EditText>(R.id.mEditUserPassword).setText("noveheslo1")
        screen.findViewById<View>(R.id.mEditUserButton).performClick()
        waitFor("the refusal") { screen.findViewById<TextView>(R.id.snackbar_text)?.text == screen.getString(R.string.error_user_not_edited) }
        // Advances the main looper by a second so delayed updates run; afterwards the form must be
        // visible again and its loader not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mEditUserForm).visibility)
        assertNotEquals(View.VISIBLE, screen.findViewById<View>(R.id.mEditUserFormLoader).visibility)
        // Clears the new password so the next save is a names-only edit.
        screen.findViewById<EditText>(R.id.mEditUserPassword).setText("")

        screen.findViewById<EditText>(R.id.mEditUserOldPassword).setText("")
        screen.findViewById<EditText>(R.id.mEditUserFirstName).setText("Jana")
        screen.findViewById<EditText>(R.id.mEditUserLastName).setText("Nováková")
        screen.findViewById<View>(R.id.mEditUserButton).performClick()
        // With both password fields empty, only the names are saved; the screen finishes and the
        // session holds them.
        waitFor("the edit") { screen.isFinishing }
        assertEquals("Jana", Session.firstName)
        assertEquals("Nováková", Session.lastName)
    }

    @Test
    fun termsThatAreNoLongerValidAreAcceptedAgain() {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().visible().get()
        // User data whose terms are empty makes the open profile show its terms dialog.
        AppConfig.onUserDataLoaded(UserInfoModel(terms = UserInfoModel.UserInfoTerms()))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.termsDialog.dialog
        assertTrue(dialog.isShowing)

        // Checking the general consent and confirming sends the acceptance; AppData.general is set
        // once it has gone through.
        screen.termsDialog.termsView!!.generalCheck!!.performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor("the accepted terms") { !dialog.isShowing && AppData.general != null }
    }

    @Test
    fun acceptedTermsThatTheServerRefusesOnlineRefreshTheSession() {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().visible().get()
        AppConfig.onUserDataLoaded(UserInfoModel(terms = UserInfoModel.UserInfoTerms()))
        shadowOf(Looper.getMainLooper()).idle()
        val expired = Session.accessToken
        // With the access token expired on the server, accepting the terms leads to a refreshed
        // session, shown by a new token.
        server.expireAccessTokens()
        screen.termsDialog.termsView!!.generalCheck!!.performClick()
        screen.termsDialog.dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor("the refreshed session") { Session.accessToken != expired }
    }

    @Test
    fun refusingTheTermsLeadsToTheLogout() {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().visible().get()
        AppConfig.onUserDataLoaded(UserInfoModel(terms = UserInfoModel.UserInfoTerms()))
        shadowOf(Looper.getMainLooper()).idle()
        // Refusing the terms first asks for confirmation in a second dialog.
        screen.termsDialog.dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(screen.dontAgreeDialog.isShowing)

        screen.dontAgreeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming logs out: the state becomes Active, the access token is cleared and the
        // profile screen finishes.
        waitFor("the logout and the closed screens") { Session.state == Session.State.Active && Session.accessToken == null && screen.isFinishing }
    }
}
