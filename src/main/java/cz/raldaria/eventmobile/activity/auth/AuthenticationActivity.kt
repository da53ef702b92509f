/*
 * Runs the sign-in screen: it shows a buttons fragment, swaps in a login or registration form on
 * demand, and sends registration, login, Facebook and Apple login, password reset and activation
 * resend requests through a Retrofit AuthApi observed with RxJava. Each request method builds its
 * own client, shows the loader when the request is subscribed, and on success either shows a
 * dialog or snackbar or calls createSessionAndLogIn, which fills Session, stores an account and
 * opens AggregateActivity before finishing. Failures go to handleNetworkError with a retry lambda
 * that calls the same method again, an error-body handler, a connection handler and, for most
 * calls, a conflict handler. On each resume a legacy account is migrated first, and any stored
 * account then logs the user in without a form. resendEmail links a failed login to the resend
 * action of the activation dialog.
 */
package cz.raldaria.eventmobile.activity.auth

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.openEmailApp
import cz.raldaria.eventmobile.adapter.voucher.permissions
import cz.raldaria.eventmobile.adapter.voucher.permissionsGranted
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.adapter.voucher.snackSuccess
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.AuthFormMode
import cz.raldaria.eventmobile.extension.PermissionRequest
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.fragment.auth.AuthButtonsFragment
import cz.raldaria.eventmobile.fragment.auth.AuthFormFragment
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.auth.AppleLoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.FacebookLoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel
import cz.raldaria.eventmobile.util.AccountManagerUtil
import cz.raldaria.eventmobile.util.BuildUtil
import cz.raldaria.eventmobile.util.PackageUtil.Flavor
import cz.raldaria.eventmobile.view.dialog.ActivationDialog
import cz.raldaria.eventmobile.view.dialog.AfterRegistrationDialog

import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.activity_authentication.*

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The rxlifecycle base class is the activity passed into bindOutOnMain and bindOnBackOutOnMain
 * throughout this class.
 */
class AuthenticationActivity : RxAppCompatActivity() {

    /**
     * Request code of the account chooser started in onRequestPermissionsResult; onActivityResult
     * handles this code itself and never forwards it to the Facebook callback manager.
     */
    private val REQUEST_ACCOUNTS = 100

    /**
     * Receives every other activity result in onActivityResult; it is public, so code outside this
     * class can register callbacks on it.
     */
    val mCallBackManager: CallbackManager = CallbackManagerImpl()
    val fbAccountsPublisher: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Email of the last login that failed with the not-activated error; it stays null until then,
     * so a resend before that sends a body with a null email.
     */
    private var resendEmail: String? = null

    /**
     * Built once on first use; login, social login and resend show it when handleNetworkError
     * reports a conflict, and its only button dismisses it.
     */
    val conflictDialog by lazy {
        MaterialDialog.Builder(this@AuthenticationActivity)
                .negativeText(getString(R.string.action_cancel))
                .content(getString(R.string.error_security_conflict))
                .onNegative { dialog, _ -> dialog.dismiss() }
                .build()
    }

    /**
     * The subscription in onCreate creates this instance, so performRegister later shows the same
     * dialog whose actions are already handled.
     */
    private val afterRegistrationDialog by lazy { AfterRegistrationDialog(this@AuthenticationActivity) }

    private val activationDialog by lazy { ActivationDialog(this@AuthenticationActivity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        // Initial layout load
        val size = DisplayMetrics()
        (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(size)
        val width = size.widthPixels
        // Caps the form container at 1440 pixels, e.g. a 2160 px wide display gives 1440, while a
        // 1080 px display keeps 1080.
        val authLayoutWidth = if (width > 1440) 1440 else width // Keep max width

        this.mAuthFragmentWrapper.layoutParams.width = authLayoutWidth
        // Added without a back stack entry, so the buttons fragment is the base that goBack and
        // back presses return to; commitAllowingStateLoss does not throw if state was already
        // saved.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.mAuthFragmentWrapper, AuthButtonsFragment())
            commitAllowingStateLoss()
        }

        afterRegistrationDialog.actionPublisher
                .bindOutOnMain(this@AuthenticationActivity)
                .subscribe({ action ->
                    when (action) {
                        AfterRegistrationDialog.Action.OpenMail -> {
                            openEmailApp(getString(R.string.title_choose_email_app))
                        }

                        else -> {
                            // Each goBack pops one back stack entry, so two calls remove up to two
                            // fragments; when the stack empties, goBack also hides modalOverlay.
                            goBack()
                            goBack()
                            if (overlay.visibility == View.VISIBLE) {
                                // The overlay fades out over 500 ms only when it is still visible.
                                overlay.fadeOut(500)
                            }
                        }
                    }
                })

        activationDialog.actionPublisher
                .bindOutOnMain(this@AuthenticationActivity)
                .subscribe({ action ->
                    if (action != null) {
                        when (action) {
                            ActivationDialog.Action.OpenMail -> {
                                openEmailApp(getString(R.string.title_choose_email_app))
                            }
                            ActivationDialog.Action.Resend -> {
                                // Uses the email remembered by performLogin's not-activated
                                // branch, together with the event id from AppData.
                                performResendEmail(ResendBodyModel(resendEmail, AppData.resolveEventId(false)))
                            }
                            else -> {}
                        }
                    }
                })

        // Tints the loader's indeterminate drawable white.
        mLoader.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this@AuthenticationActivity, R.color.white), PorterDuff.Mode.SRC_IN)
        // Location permission is requested at start; its result is consumed without action in
        // onRequestPermissionsResult.
        permissions(PermissionRequest.Location)
    }

    /**
     * Runs on every return to the foreground, so the migration and the automatic login below
     * repeat each time; a found account finishes the activity.
     */
    override fun onResume() {
        super.onResume()
        val context = applicationContext

        // migrate from old Account Manager
        val flavor = Flavor.values().firstOrNull { it.type == "apetitpiknik" } ?: Flavor.DnyMarianne
        // For ShoppingFever the manager stays null, so the safe calls below skip migration
        // entirely.
        val accountManager = if (flavor != Flavor.ShoppingFever) {
            AccountManager.get(context)
        } else {
            null
        }
        // Only the first account of the legacy per-flavor type is migrated.
        val existingAccount = accountManager?.getAccountsByType("cz.raldaria.eventmobile.${flavor.type}")?.firstOrNull()
        existingAccount?.let {
            // Tokens are read from the old account; missing ones become empty strings in the new
            // account, and the old account is removed, so the next resume finds nothing to
            // migrate.
            val accessModel = AccountManagerUtil.getAccessModel(context, it)
            with(AccountManagerUtil) {
                createAccount(context, it.name, accessModel.accessToken.orEmpty(), accessModel.refreshToken.orEmpty())
                removeAccount(context, it)
            }
        }

        // load existing account
        val existingAccounts = AccountManager.get(context).getAccountsByType("cz.raldaria.eventmobile" + if (BuildUtil.isStage) ".stage" else "")
        // The fold starts from the first account and always returns its accumulator unchanged, so
        // the result is always existingAccounts.first(); removal is only a side effect. With three
        // accounts, indices 1 and 2 are removed and index 0 is kept.
        val account = if (existingAccounts.isNotEmpty()) {
            // delete all except first, there should be only one account of this type
            existingAccounts.filterIndexed { index, _ ->
                index != 0
            }.fold(existingAccounts.first()) { acc, it ->
                it?.let {
                    // Null callback and handler, so the removal is not awaited before login
                    // continues.
                    AccountManager.get(context).removeAccount(it, null, null)
                }
                acc
            }
        } else null

        account?.let {
            // Rebuilds the access model from the account's stored user data; a missing key yields
            // a null token.
            val model = with(AccountManager.get(context)) {
                AccessModel(
                        accessToken = getUserData(account, "access_token"),
                        refreshToken = getUserData(account, "refresh_token"),
                        email = account.name
                )
            }
            // Passes false, so an automatic login never sets Session.isFacebook; a null email
            // becomes an empty string.
            createSessionAndLogIn(model, model.email ?: "", false)
        }
    }

    override fun onBackPressed() {
        // Back first pops form fragments, and leaves the activity only when the stack is empty.
        if (supportFragmentManager.backStackEntryCount > 0) {
            goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled chooser returns no data, so nothing happens; a chosen account name becomes
        // the session email with empty tokens, and the login form opens for the password.
        if (requestCode == REQUEST_ACCOUNTS) {
            val accountName: String? = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            accountName?.let {
                Session.setup("", "", it)
                openLoginForm()
            }
        } else {
            // Every other request code goes to the Facebook callback manager before the default
            // handling.
            mCallBackManager.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // After permission 102 is granted, the chooser offers the legacy account types
            // (cz.raldaria.eventmobile.<flavor>) of every flavor except this app's own.
            PermissionRequest.Accounts.code -> {
                // A denied permission does nothing; the chooser lists legacy account types only.
                if (permissionsGranted(grantResults)) {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, Flavor.values().filter { it.type != "apetitpiknik" }.map { flavor -> "cz.raldaria.eventmobile.${flavor.type}" }.toTypedArray(), false, null, null, null, null), REQUEST_ACCOUNTS)
                }
            }

            PermissionRequest.Location.code -> {
            }
            else -> {
                // Request codes not handled here fall through to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Exposes the synthetic layout view, so callers can anchor snackbars to it.
     */
    val coordinatorLayout: CoordinatorLayout
        get() = coordinator_layout

    fun showConnectionError() {
        // An indefinite snackbar stays until it is dismissed or replaced by another.
        coordinatorLayout.snackErorr(applicationContext, getString(R.string.error_no_connection), Snackbar.LENGTH_INDEFINITE)
    }

    fun goBack() {
        // The pop runs synchronously, so the count checked next already reflects it; with an empty
        // stack it does nothing.
        supportFragmentManager.popBackStackImmediate()

        if (supportFragmentManager.backStackEntryCount == 0) {
            // modalOverlay is shown by openLoginForm and hidden here once the last form is gone.
            if (modalOverlay.visibility == View.VISIBLE) {
                modalOverlay.hide(false)
            }
        }
    }

    /**
     * Registration
     */

    @SuppressLint("CheckResult")
    fun performRegister(body: RegisterBodyModel) {
        // Every request method repeats this setup: version name, BaseClient with the app name,
        // then Retrofit with the RxJava2 adapter and Gson converter.
        var api: AuthApi? = null
        val context = applicationContext
        // If the package lookup fails, a fixed fallback version name is sent instead.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        // Any exception while building the client leaves api null, which the next check turns into
        // an early return.
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        // Without an API, registration only shows the connection error and sends nothing.
        if (api == null) {
            showConnectionError()
            return
        }

        api.register(body)
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    showProgress(false)
                    // Stores only the email, with empty tokens; the !! throws if the body has no
                    // email.
                    Session.setup("", "", body.email!!)
                    // The dialog's mail and close actions are handled by the subscription in
                    // onCreate.
                    afterRegistrationDialog.dialog.show()
                }, { error ->
                    error.handleNetworkError(applicationContext, { performRegister(body) }, { errorBody ->
                        val errorMessage = errorBody?.let {
                            // Maps the server error body to a string resource; a null body or
                            // unknown message gives the registration error title.
                            AuthFormFragment.getMessageFromErrorBody(it, R.string.title_registration_error)
                        } ?: R.string.title_registration_error
                        coordinatorLayout.snackErorr(applicationContext, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                    }, { showConnectionError() })
                    // Runs after handleNetworkError returns, whichever handler it used.
                    showProgress(false)
                })
    }

    /**
     * Login
     */

    @SuppressLint("CheckResult")
    fun performLogin(body: LoginBodyModel) {
        var api: AuthApi? = null
        val context = applicationContext
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        if (api == null) {
            showConnectionError()
            return
        }

        api.login(body)
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    // The response is the access model, stored with the email typed into the form;
                    // the loader is not hidden because the activity finishes.
                    createSessionAndLogIn(it, body.email!!, false)
                }, { error ->
                    error.handleNetworkError(applicationContext, { performLogin(body) }, { errorBody ->
                        val errorMessage = errorBody?.let {
                            AuthFormFragment.getMessageFromErrorBody(it, R.string.title_login_error)
                        } ?: R.string.title_login_error
                        // Compares resource ids: the not-activated message remembers the email and
                        // opens the activation dialog instead of a snackbar.
                        if (errorMessage == R.string.error_not_activated) {
                            resendEmail = body.email
                            activationDialog.dialog.show()
                        } else {
                            coordinatorLayout.snackErorr(applicationContext, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                        }
                    }, { showConnectionError() }, { conflictDialog.show() })
                    showProgress(false)
                })
    }

    /**
     * Facebook login
     */

    fun facebookLoginAction(fbToken: String) {
        var api: AuthApi? = null
        val context = applicationContext
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        // Unlike registration and login, a failed client build here returns without showing any
        // message.
        if (api == null) {
            return
        }

        // The body carries the Facebook token, the device's ANDROID_ID and the event id.
        api.fbLogin(FacebookLoginBodyModel(fbToken, Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID), AppData.resolveEventId(false)))
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    // The email comes from the response, and the !! throws if it is missing; true
                    // marks the session as Facebook.
                    createSessionAndLogIn(it, it.email!!, true)
                }, { error ->
                    error.handleNetworkError(applicationContext, { facebookLoginAction(fbToken) }, { errorBody ->
                        val errorMessage = errorBody?.let {
                            AuthFormFragment.getMessageFromErrorBody(it, R.string.title_login_error)
                        } ?: R.string.title_login_error
                        coordinatorLayout.snackErorr(applicationContext, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                    }, { showConnectionError() }, { conflictDialog.show() })
                    showProgress(false)
                })
    }

    /**
     * Apple login
     */

    fun appleLoginAction(appleToken: String) {
        var api: AuthApi? = null
        val context = applicationContext
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        if (api == null) {
            return
        }

        // Same body shape as Facebook login, with the Apple token in place of the Facebook one.
        api.appleLogin(AppleLoginBodyModel(appleToken, Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID), AppData.resolveEventId(false)))
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    // Same path as Facebook login, but with isFacebook false, so
                    // Session.isFacebook is not set.
                    createSessionAndLogIn(it, it.email!!, false)
                }, { error ->
                    error.handleNetworkError(applicationContext, { appleLoginAction(appleToken) }, { errorBody ->
                        val errorMessage = errorBody?.let {
                            AuthFormFragment.getMessageFromErrorBody(it, R.string.title_login_error)
                        } ?: R.string.title_login_error
                        coordinatorLayout.snackErorr(applicationContext, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                    }, { showConnectionError() }, { conflictDialog.show() })
                    showProgress(false)
                })
    }

    /**
     * Forgotten password
     */

    @SuppressLint("CheckResult")
    fun forgottenPasswordAction(body: ResendBodyModel) {
        var api: AuthApi? = null
        val context = applicationContext
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        if (api == null) {
            showConnectionError()
            return
        }

        api.forgottenPassword(body)
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    showProgress(false)
                    // The success snackbar is shown first, then goBack pops the form back to the
                    // previous fragment.
                    coordinatorLayout.snackSuccess(applicationContext, getString(R.string.title_forgotten_password_success), Snackbar.LENGTH_INDEFINITE)
                    goBack()
                }, { error ->
                    error.handleNetworkError(applicationContext, { forgottenPasswordAction(body) }, { _ ->
                        coordinatorLayout.snackErorr(applicationContext, getString(R.string.title_forgotten_password_error), Snackbar.LENGTH_INDEFINITE)
                    }, { showConnectionError() })
                    showProgress(false)
                })
    }

    /**
     * Resend activation email
     */

    @SuppressLint("CheckResult")
    fun performResendEmail(body: ResendBodyModel) {
        var api: AuthApi? = null
        val context = applicationContext
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.events-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            // api stays null
        }

        if (api == null) {
            showConnectionError()
            return
        }

        api.resend(body)
                .bindOnBackOutOnMain(this@AuthenticationActivity)
                .doOnSubscribe { showProgress(true) }
                .subscribe({
                    showProgress(false)
                    // Success only shows a snackbar and leaves the current screen as it is.
                    coordinatorLayout.snackSuccess(applicationContext, getString(R.string.success_resend), Snackbar.LENGTH_INDEFINITE)
                }, { error ->
                    error.handleNetworkError(applicationContext, { performResendEmail(body) }, { _ ->
                        coordinatorLayout.snackErorr(applicationContext, getString(R.string.error_resend_failed), Snackbar.LENGTH_INDEFINITE)
                    }, { showConnectionError() }, { conflictDialog.show() })
                    showProgress(false)
                })
    }

    /**
     * Only Facebook logins are flagged as Facebook, so logout signs them out of the Facebook SDK.
     */
    private fun createSessionAndLogIn(model: AccessModel, email: String, isFacebook: Boolean) {
        // Both branches persist the account from the session; the Facebook branch additionally
        // sets Session.isFacebook afterwards.
        Session.setup(model, email)
        if (!isFacebook) {
            Session.createAccountFromSession(applicationContext)
        } else {
            Session.createAccountFromSession(applicationContext)
            Session.isFacebook = true
        }
        // The logged-in state is set before navigation, so the next screen sees it.
        Session.state = Session.State.LoggedIn
        startAggregateAndFinish()
    }

    fun openFormFragment(mode: AuthFormMode) {
        val frag = AuthFormFragment()
        val bundle = Bundle()
        // The mode travels as a string argument keyed by the Arguments enum constant's name.
        bundle.putString(AuthFormFragment.Arguments.AuthFormMode.name, mode.mode)
        frag.arguments = bundle

        supportFragmentManager.beginTransaction().apply {
            // Replacing the container puts the form over the buttons fragment, and the back stack
            // entry lets goBack or back restore it.
            replace(R.id.mAuthFragmentWrapper, frag)
            addToBackStack(AuthFormFragment::class.java.name)
            commit()
        }
    }

    fun openLoginForm() {
        // The overlay is shown before the form; goBack hides it when the back stack becomes empty.
        modalOverlay.visibility = View.VISIBLE
        openFormFragment(AuthFormMode.LOGIN)
    }

    private fun showProgress(show: Boolean) {
        // Uses the platform's short animation duration for both fades.
        val shortAnimeTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        if (show) {
            // Showing cross-fades from the form container to the loader; hiding reverses it.
            mAuthFragmentWrapper.fadeOut(shortAnimeTime)
            mLoader.fadeIn(shortAnimeTime)
        } else {
            mAuthFragmentWrapper.fadeIn(shortAnimeTime)
            mLoader.fadeOut(shortAnimeTime)
        }
    }

    fun startAggregateAndFinish() {
        startActivity(Intent(this@AuthenticationActivity, AggregateActivity::class.java))
        // Finishing removes this screen, so back from AggregateActivity does not return to
        // sign-in.
        finish()
    }
}
