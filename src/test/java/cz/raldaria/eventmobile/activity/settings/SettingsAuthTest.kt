/*
 * Robolectric tests drive the settings sign-in screens end to end against a replacement server:
 * e-mail login, Apple and Facebook sign-in, registration and a forgotten-password request. Each
 * test starts the server, forces the session to Anonymous and calls syncEvent before building any
 * activity, so every screen opens on a synced event with a logged-out user. The tests click real
 * views, then poll with waitFor until the activity finishes, because the sign-in completes
 * asynchronously. Only after that do they read Session and AppData.
 */
package cz.raldaria.eventmobile.activity.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.fragment.auth.AuthFormFragment
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.service.appleSignIn.AppleSignInUtil
import cz.raldaria.eventmobile.service.appleSignIn.SignInWebViewDialogFragment
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.account
import cz.raldaria.eventmobile.test.deliverFacebookLogin
import cz.raldaria.eventmobile.test.syncEvent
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
import org.robolectric.shadows.ShadowDialog

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class SettingsAuthTest {

    @get:Rule
    val appState = AppState()

    @Test
    fun anAnonymousUserLogsInFromTheApp() {
        val server = ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
        // The address returned here is typed into the form and later compared with Session.userId.
        val email = account(server)

        // The AuthFormMode extra picks the form's variant; the form helper below builds the same
        // intent for the other modes.
        val form = Robolectric.buildActivity(SettingsAuthFormActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SettingsAuthFormActivity::class.java)
                .putExtra(AuthFormFragment.Arguments.AuthFormMode.name, "login")).setup().visible().get()
        form.findViewById<EditText>(R.id.emailEditText).setText(email)
        form.findViewById<EditText>(R.id.passwordEditText).setText("heslo123")
        form.findViewById<View>(R.id.mAuthFormConfirmButton).performClick()

        // The form closes itself once the login succeeds, so isFinishing is the signal to wait for
        // before reading the session.
        waitFor("the login") { form.isFinishing }
        assertEquals(Session.State.LoggedIn, Session.state)
        assertEquals(email, Session.userId)
        // A successful login also leaves AppData pointing at the server's event.
        assertEquals(server.eventId(), AppData.eventId)
    }

    @Test
    fun appleSignInWorksFromTheAppToo() {
        ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
        val screen = Robolectric.buildActivity(SettingsAuthActivity::class.java).setup().visible().get()
        screen.findViewById<View>(R.id.mLoginByAppleButton).performClick()
        // Idling the main looper runs the posted work that adds the web-view dialog; without it
        // findFragmentByTag returns null and the cast throws.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("SignInWebViewDialogFragment") as SignInWebViewDialogFragment
        // No page is loaded; the dialog is handed the configured redirect URI with a code
        // parameter, as if the provider had redirected there.
        dialog.handleUrl(Uri.parse(AppleSignInUtil.configuration.redirectUri + "?code=apple-code-2"))

        waitFor("the login") { screen.isFinishing }
        // socialEmail is keyed by provider and code, so the code here must match the one in the
        // redirect URL above.
        assertEquals(ReplacementServer.socialEmail("apple", "apple-code-2"), Session.userId)
        // Apple sign-in leaves isFacebook false, unlike the Facebook test below.
        assertEquals(false, Session.isFacebook)
    }

    @Test
    fun facebookLoginWorksFromTheAppToo() {
        ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
        val screen = Robolectric.buildActivity(SettingsAuthActivity::class.java).setup().visible().get()
        // The token goes straight into the activity's callback manager, so no Facebook UI is
        // involved.
        deliverFacebookLogin(screen.mCallBackManager, "fb-token-2")

        waitFor("the login") { screen.isFinishing }
        assertEquals(ReplacementServer.socialEmail("facebook", "fb-token-2"), Session.userId)
        assertTrue(Session.isFacebook)
    }

    /**
     * Builds a visible SettingsAuthFormActivity whose mode comes from the AuthFormMode extra; the
     * modes used here are "register" and "forgotten_password".
     */
    private fun form(mode: String) = Robolectric.buildActivity(SettingsAuthFormActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SettingsAuthFormActivity::class.java)
            .putExtra(AuthFormFragment.Arguments.AuthFormMode.name, mode)).setup().visible().get()

    @Test
    fun registrationAndAForgottenPasswordWorkFromTheAppToo() {
        val server = ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()

        val register = form("register")
        // nanoTime makes the address different on every run, so registration always uses a new
        // e-mail.
        register.findViewById<EditText>(R.id.emailEditText).setText("app-${System.nanoTime()}@example.cz")
        register.findViewById<EditText>(R.id.passwordEditText).setText("heslo123")
        register.findViewById<View>(R.id.generalTermsCheck).performClick()
        register.findViewById<View>(R.id.mAuthFormConfirmButton).performClick()
        // Registration does not close the form directly; a dialog appears first, and the form
        // finishes only after its positive button is pressed and the looper is idled.
        waitFor("the after-registration dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(register.isFinishing)

        val forgotten = form("forgotten_password")
        // The forgotten-password request needs the e-mail of an account the server already has.
        val email = account(server)
        forgotten.findViewById<EditText>(R.id.emailEditText).setText(email)
        forgotten.findViewById<View>(R.id.mAuthFormConfirmButton).performClick()
        waitFor("the e-mail") { forgotten.isFinishing }
        // The form returns the entered e-mail to its caller in the result intent under the
        // FormEmail extra.
        assertEquals(email, shadowOf(forgotten).resultIntent.getStringExtra(SettingsAuthFormActivity.Extras.FormEmail.name))
    }
}
