/*
 * Tests the authentication screen's login, registration, password reset, Apple and Facebook
 * sign-in, account chooser and anonymous entry against the replacement server. The screen is
 * driven only through its views. click() also asserts that the view handled the click, then drains
 * the main looper. Server answers arrive in the background, so outcomes are awaited with waitFor
 * on the session, a dialog or the snackbar text. Every successful login in these tests continues
 * to AggregateActivity.
 */
package cz.raldaria.eventmobile.activity.auth

import android.accounts.AccountManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.PermissionRequest
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.service.appleSignIn.AppleSignInUtil
import cz.raldaria.eventmobile.service.appleSignIn.SignInWebViewDialogFragment
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.account
import cz.raldaria.eventmobile.test.deliverFacebookLogin
import cz.raldaria.eventmobile.test.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {

    @get:Rule
    val appState = AppState()

    private val server = ReplacementServer.start()
    /**
     * Built as JUnit creates the instance, once for each test method.
     */
    private val screen = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()

    private fun click(id: Int) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(screen.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /**
     * Null while no snackbar is shown.
     */
    private fun snackbar(): String? = screen.findViewById<View>(R.id.snackbar_text)?.let { (it as TextView).text.toString() }

    /**
     * Takes the next started intent off the queue; null when nothing was started.
     */
    private fun nextScreen() = shadowOf(screen).nextStartedActivity?.component?.className

    /**
     * Opens the e-mail form before filling it, so it works from the screen's first state.
     */
    private fun logIn(email: String, password: String) {
        click(R.id.mLoginByEmailButton)
        type(R.id.emailEditText, email)
        type(R.id.passwordEditText, password)
        click(R.id.mAuthFormConfirmButton)
    }

    @Test
    fun logInByEmailStoresTheSessionAndOpensTheSync() {
        val email = account(server)
        logIn(email, "heslo123")
        waitFor("the login") { Session.isLoggedIn }

        assertEquals(AggregateActivity::class.java.name, nextScreen())
        assertEquals(email, Session.userId)
        // The login also stores an account of the app's account type under the e-mail.
        assertTrue(AccountManager.get(screen).getAccountsByType("cz.raldaria.eventmobile").any { it.name == email })
    }

    @Test
    fun theFormMarksEmptyFieldsAndTheServerRefusesAWrongPassword() {
        logIn("", "")
        // The empty e-mail is flagged at once, without waiting for the server.
        assertEquals(screen.getString(R.string.error_field_required), screen.findViewById<TextInputLayout>(R.id.emailLayout).error)

        type(R.id.emailEditText, account(server))
        type(R.id.passwordEditText, "spatne")
        click(R.id.mAuthFormConfirmButton)
        waitFor("the error") { snackbar() != null }
        // A known e-mail with a wrong password is refused and shown in the snackbar, and the
        // session stays logged out.
        assertEquals(screen.getString(R.string.error_check_credentials), snackbar())
        assertFalse(Session.isLoggedIn)
    }

    @Test
    fun anAccountNotActivatedGetsTheActivationDialogWhoseResendWorks() {
        val email = account(server, activated = false)
        logIn(email, "heslo123")
        waitFor("the activation dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The neutral button resends the activation: it closes the dialog at once, and the
        // snackbar confirms later.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick()
        assertFalse(dialog.isShowing)
        waitFor("the resend") { snackbar() == screen.getString(R.string.success_resend) }
    }

    @Test
    fun registrationNeedsTheGeneralConsentAndEndsInItsDialog() {
        click(R.id.mRegisterButton)
        // Confirming the terms without the general consent shows a dialog instead of moving on.
        click(R.id.confirmButton)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        click(R.id.generalTermsCheck)
        click(R.id.confirmButton)
        // nanoTime makes the address new on each run.
        type(R.id.emailEditText, "nova-${System.nanoTime()}@example.cz")
        type(R.id.passwordEditText, "heslo123")
        click(R.id.mAuthFormConfirmButton)
        waitFor("the after-registration dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // After the dialog, the screen is back at the view holding the register button.
        assertNotNull(screen.findViewById(R.id.mRegisterButton))
    }

    @Test
    fun aForgottenPasswordIsSentOrRefused() {
        click(R.id.mLoginByEmailButton)
        // The bottom-right button of the e-mail form switches it to the forgotten-password form,
        // which sends with the same confirm button.
        click(R.id.mAuthFormBottomRightButton)
        type(R.id.emailEditText, "nikdo@example.cz")
        click(R.id.mAuthFormConfirmButton)
        waitFor("the refusal") { snackbar() == screen.getString(R.string.title_forgotten_password_error) }

        type(R.id.emailEditText, account(server))
        click(R.id.mAuthFormConfirmButton)
        waitFor("the e-mail") { snackbar() == screen.getString(R.string.title_forgotten_password_success) }
    }

    @Test
    fun appleSignInLogsInWithTheCodeOfItsRedirect() {
        click(R.id.mLoginByAppleButton)
        val dialog = screen.supportFragmentManager.findFragmentByTag("SignInWebViewDialogFragment") as SignInWebViewDialogFragment
        // Feeds the fragment the redirect URL it would see after Apple's page, carrying the code
        // apple-code-1.
        dialog.handleUrl(Uri.parse(AppleSignInUtil.configuration.redirectUri + "?code=apple-code-1"))
        waitFor("the login") { Session.isLoggedIn }

        // The server derives the user's e-mail from the provider and the code.
        assertEquals(ReplacementServer.socialEmail("apple", "apple-code-1"), Session.userId)
        assertFalse(Session.isFacebook)
        assertEquals(AggregateActivity::class.java.name, nextScreen())
    }

    @Test
    fun facebookLoginLogsInWithTheTokenTheSdkHandsBack() {
        // Hands the activity's callback manager a finished Facebook login with this token, as the
        // SDK would.
        deliverFacebookLogin(screen.mCallBackManager, "fb-token-1")
        waitFor("the login") { Session.isLoggedIn }

        assertEquals(ReplacementServer.socialEmail("facebook", "fb-token-1"), Session.userId)
        assertTrue(Session.isFacebook)
        assertEquals(AggregateActivity::class.java.name, nextScreen())
    }

    @Test
    fun theFacebookButtonStartsTheSdksLoginOnceAfterTheTermsFormWasOpened() {
        click(R.id.mRegisterButton)
        // Opens the terms form and goes back, then replaces the SDK button's listener with a
        // counter, so the count shows how many times the visible button forwards its click.
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        var logins = 0
        screen.findViewById<View>(R.id.mRealFBButton).setOnClickListener { logins++ }
        click(R.id.mLoginByFbButton)
        // Exactly one forwarded click, even after the form was opened and closed.
        assertEquals(1, logins)
    }

    @Test
    fun theAccountChooserOffersTheOtherFlavoursAccounts() {
        // Granting the accounts permission makes the screen ask the system chooser for an account.
        screen.onRequestPermissionsResult(PermissionRequest.Accounts.code, PermissionRequest.Accounts.permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(screen).nextStartedActivityForResult.intent
        // Only the other two flavours' account types are offered.
        assertEquals(listOf("cz.raldaria.eventmobile.shoppingfever", "cz.raldaria.eventmobile.dnymarianne"),
            chooser.getStringArrayExtra("allowableAccountTypes")!!.toList())
    }

    @Test
    fun laterContinuesAsAnonymous() {
        click(R.id.mRegisterLaterButton)
        // The anonymous state and the next screen are checked at once, with no waiting.
        assertEquals(Session.State.Anonymous, Session.state)
        assertEquals(AggregateActivity::class.java.name, nextScreen())
        assertTrue(screen.isFinishing)
    }
}
