/*
 * Runs one authentication screen in one of three modes (login, registration or forgotten
 * password), chosen by a mode string in the launching intent. onCreate sets titles and visible
 * fields for that mode and wires the confirm button. The button validates the form, hides the
 * keyboard and calls performLogin, performRegister or performForgottenPassword. Each of these,
 * like performResendEmail, builds its own Retrofit AuthApi, swaps the form for a loader through
 * showProgress while the call runs, and sends failures through handleNetworkError. In login mode
 * the screen can open a second copy of itself in forgotten-password mode, and that copy's returned
 * email is put back into the form by onActivityResult.
 */
package cz.raldaria.eventmobile.activity.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.openEmailApp
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.adapter.voucher.snackSuccess
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.AuthFormMode
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.fragment.auth.AuthFormFragment
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel
import cz.raldaria.eventmobile.view.dialog.ActivationDialog
import cz.raldaria.eventmobile.view.dialog.AfterRegistrationDialog

import kotlinx.android.synthetic.main.activity_settings_auth_form.*

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SettingsAuthFormActivity : BaseActivity(R.layout.activity_settings_auth_form) {

    /**
     * Intent extra keys. FormEmail carries the submitted email back from a forgotten-password
     * instance to the screen that launched it, where onActivityResult reads it.
     */
    enum class Extras {
        AfterRegistration,
        FormEmail
    }

    /**
     * Built on first access, which is when onCreate subscribes to its actionPublisher. A
     * successful registration shows it.
     */
    private val afterRegistrationDialog: AfterRegistrationDialog by lazy { AfterRegistrationDialog(this) }

    /**
     * Built lazily like afterRegistrationDialog. A login error that maps to error_not_activated
     * shows it, and its Resend action sends a new activation email.
     */
    private val activationDialog: ActivationDialog by lazy { ActivationDialog(this) }

    /**
     * Email from the last login that failed as not activated. It is set before the activation
     * dialog is shown, and that dialog's Resend action sends it.
     */
    private var resendEmail: String? = null

    /**
     * Raw mode string from the launch extras, read once. It is null when the extra is missing, and
     * then onCreate finishes at once.
     */
    private val modeString: String? by lazy { intent.extras?.getString(AuthFormFragment.Arguments.AuthFormMode.name, null) }

    /**
     * A dialog with only a cancel button and the security-conflict message. The last error
     * callbacks of performLogin and performResendEmail show it.
     */
    val conflictDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this).apply {
            negativeText(getString(R.string.action_cancel))
            content(getString(R.string.error_security_conflict))
            onNegative { dialog, _ ->
                dialog.dismiss()
            }
        }.build()
    }

    /**
     * Stores the coordinator layout in BaseActivity's mCoordinationLayout, which
     * showConnectionError and several error snackbars in this class go through.
     */
    override fun initializeLayouts() {
        mCoordinationLayout = this.coordinator_layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lazy property can't be smart-cast, so copying it to a local val lets the null check
        // narrow it to String for the rest of onCreate.
        val modeString = modeString
        if (modeString == null) {
            finish()
            return
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A mode string that matches no AuthFormMode.mode is treated as login rather than
        // rejected.
        val mode = AuthFormMode.values().firstOrNull { it.mode == modeString }
                ?: AuthFormMode.LOGIN

        when (mode) {
            AuthFormMode.LOGIN -> {
                supportActionBar?.title = getString(R.string.title_auth_form_login)
                mAuthFormTitle.text = getString(R.string.title_auth_form_login)
                mAuthFormConfirmButton.text = getString(R.string.action_login)
                mAuthFormForgottenPassword.setOnClickListener {
                    // request code 5 is handled in onActivityResult
                    startActivityForResult(Intent(this, SettingsAuthFormActivity::class.java).apply {
                        putExtra(AuthFormFragment.Arguments.AuthFormMode.name, "forgotten_password")
                        putExtra(Extras.AfterRegistration.name, false)
                    }, 5)
                }
                // With an active session the email field is prefilled from Session.userId, or left
                // blank when that is null.
                if (Session.state == Session.State.Active) {
                    mAuthFormView.setEmail(Session.userId ?: "")
                }
            }
            AuthFormMode.REGISTER -> {
                supportActionBar?.title = getString(R.string.title_auth_form_register)
                mAuthFormTitle.text = getString(R.string.title_auth_form_register)
                mAuthFormConfirmButton.text = getString(R.string.action_register)
                // Registration is the only mode that shows the terms view, and its termsView.terms
                // are sent in the register body.
                termsView.visibility = View.VISIBLE
                mAuthFormForgottenPassword.hide(false)
            }
            AuthFormMode.FORGOTTEN_PASSWORD -> {
                supportActionBar?.title = getString(R.string.title_auth_form_forgotten_password)
                mAuthFormTitle.text = getString(R.string.title_auth_form_forgotten_password)
                mAuthFormConfirmButton.text = getString(R.string.action_forgotten_password)
                // Forgotten-password mode takes only an email, so the password field is disabled
                // and only the email goes into the ResendBodyModel.
                mAuthFormView.disablePassword()
                mAuthFormForgottenPassword.hide(false)
            }
        }


        mAuthFormConfirmButton.setOnClickListener {

            // true means the form contains errors and must not be submitted
            var validated = mAuthFormView.validateFields()

            // Derives the mode again from modeString with the same LOGIN fallback, so this
            // condition holds exactly when mode is REGISTER.
            if (AuthFormMode.values().firstOrNull { it.mode == modeString }
                            ?: AuthFormMode.LOGIN == AuthFormMode.REGISTER) {
                // Without accepted general terms, registration is blocked. The alert is shown and
                // validated is forced to true, so the submit branch below is skipped.
                if (termsView.terms.general == null) {
                    AlertDialog.Builder(this)
                            .setMessage(R.string.error_terms)
                            .setPositiveButton(R.string.action_ok) { dialog, which -> dialog.dismiss() }
                            .show()
                    validated = true
                }
            }

            if (!validated) {
                // Closes the soft keyboard before the request if a view has focus, and does
                // nothing when no view has focus.
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                val (email, password) = mAuthFormView.getData()

                when (mode) {
                    AuthFormMode.LOGIN -> {
                        // The device's ANDROID_ID is sent in the login body together with the
                        // credentials and the resolved event id.
                        val androidId = Settings.Secure.getString(applicationContext.contentResolver,
                                Settings.Secure.ANDROID_ID)
                        performLogin(LoginBodyModel(email, password, androidId, AppData.resolveEventId(true)))
                    }
                    AuthFormMode.REGISTER -> {
                        performRegister(RegisterBodyModel(email, password, AppData.resolveEventId(true), termsView.terms))
                    }

                    AuthFormMode.FORGOTTEN_PASSWORD -> {
                        performForgottenPassword(ResendBodyModel(email, AppData.resolveEventId(true)))
                    }
                }
            }
        }

        // bindOutOnMain ties the subscription to this activity and delivers actions on the main
        // thread, so dialog actions can touch views directly.
        afterRegistrationDialog.actionPublisher
                .bindOutOnMain(this)
                .subscribe({
                    // The after-registration dialog's OpenMail action opens an email app and never
                    // calls the resend endpoint. Any other action closes this screen with RESULT_OK.
                    if (it == AfterRegistrationDialog.Action.OpenMail) {
                        openEmailApp(getString(R.string.title_choose_email_app))
                    } else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })

        activationDialog.actionPublisher
                .bindOutOnMain(this)
                .subscribe({
                    // Other activation-dialog actions are ignored here.
                    when (it) {
                        ActivationDialog.Action.OpenMail -> openEmailApp(getString(R.string.title_choose_email_app))
                        ActivationDialog.Action.Resend -> {
                            performResendEmail(ResendBodyModel(resendEmail, AppData.resolveEventId(true)))
                        }
                        else -> {}
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful forgotten-password child started with request code 5 changes this
        // screen. It copies the returned email into the form, if one came back, and shows an
        // indefinite success snackbar. Cancelled or unrelated results go straight to super.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            val email = data?.getStringExtra(Extras.FormEmail.name)
            if (email != null) {
                mAuthFormView.setEmail(email)
            }
            mCoordinationLayout?.snackSuccess(applicationContext, getString(R.string.title_forgotten_password_success),
                    Snackbar.LENGTH_INDEFINITE)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks the server to resend the activation email for model. Success shows an indefinite
     * success snackbar. A server error shows error_resend_failed, and a connection failure shows
     * the no-connection snackbar.
     */
    fun performResendEmail(model: ResendBodyModel) {

        // The app's version name, read from the package manager and passed to BaseClient. If the
        // package lookup fails, the fixed fallback string is used so the client can still be
        // built.
        var versionName: String
        try {
            versionName = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = "0.1.0"
        }

        // Any exception while building the HTTP client or the Retrofit service gives null. The
        // null is reported as a connection error instead of crashing the screen.
        val api = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.auth-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }

        if (api == null) {
            showConnectionError()
        } else {
            api.resend(model)
                    .bindOnBackOutOnMain(this)
                    .doOnSubscribe { this.showProgress(true) }
                    .subscribe({
                        showProgress(false)
                        coordinator_layout.snackSuccess(applicationContext, getString(R.string.success_resend),
                                Snackbar.LENGTH_INDEFINITE)
                    }, {
                        // After a token refresh the same request re-runs with the same model,
                        // rebuilding the client and showing progress again. The fourth callback,
                        // on a SecurityException, shows the conflict dialog.
                        it.handleNetworkError(applicationContext,
                                { performResendEmail(model) },
                                {
                                    coordinator_layout.snackErorr(applicationContext,
                                            getString(R.string.error_resend_failed), Snackbar.LENGTH_INDEFINITE)
                                },
                                { showConnectionError() },
                                { conflictDialog.show() })
                        // Hides the loader after handleNetworkError has run, whichever of its
                        // callbacks applied. A retry shows the loader again through its own
                        // doOnSubscribe.
                        showProgress(false)
                    })
        }
    }

    /**
     * Requests a password reset for body's email. On success it returns RESULT_OK with the email
     * now in the form under FormEmail and finishes, so the launching login screen can prefill the
     * email and confirm the request. Errors show the forgotten-password error or the no-connection
     * snackbar.
     */
    @SuppressLint("CheckResult")
    fun performForgottenPassword(body: ResendBodyModel) {

        var versionName: String
        try {
            versionName = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = "0.1.0"
        }

        val api = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.auth-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }

        if (api == null) {
            showConnectionError()
        } else {
            api.forgottenPassword(body)
                    .bindOnBackOutOnMain(this)
                    .doOnSubscribe { this.showProgress(true) }
                    .subscribe({
                        showProgress(false)

                        // The email is read from the form when the call succeeds, not from body.
                        // The two match unless the field was edited while the request ran.
                        val (email, _) = mAuthFormView.getData()
                        setResult(Activity.RESULT_OK,
                                Intent().apply { putExtra(Extras.FormEmail.name, email) })

                        finish()
                    }, {
                        // This call passes only three callbacks to handleNetworkError, so no
                        // conflict dialog is offered here.
                        it.handleNetworkError(applicationContext,
                                { performForgottenPassword(body) },
                                {
                                    mCoordinationLayout?.snackErorr(applicationContext,
                                            getString(R.string.title_forgotten_password_error), Snackbar.LENGTH_INDEFINITE)
                                },
                                { showConnectionError() })
                        showProgress(false)
                    })
        }
    }

    /**
     * Logs in with body. On success it stores the returned AccessModel and email in Session,
     * creates an account from that session, marks the state LoggedIn and starts the user-data
     * setup. It finishes only when loadUserVouchersData calls back, so the loader stays visible
     * until that callback runs.
     */
    @SuppressLint("CheckResult")
    fun performLogin(body: LoginBodyModel) {

        var versionName: String
        try {
            versionName = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = "0.1.0"
        }

        val api = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.auth-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }

        if (api == null) {
            showConnectionError()
        } else {
            api.login(body)
                    .bindOnBackOutOnMain(this)
                    .doOnSubscribe { this.showProgress(true) }
                    .subscribe({ model: AccessModel ->
                        Session.setup(model, body.email!!)
                        Session.createAccountFromSession(applicationContext)
                        Session.state = Session.State.LoggedIn

                        UserDataManager.afterLoginInitialize(applicationContext)
                        loadUserVouchersData({
                            showProgress(false)
                            finish()
                        })

                    }, {
                        it.handleNetworkError(applicationContext,
                                { performLogin(body) },
                                {
                                    // errorCode is a string resource id. It is parsed from the
                                    // error body with title_login_error as the default, or is that
                                    // default when no body is given.
                                    val errorCode = if (it != null) {
                                        AuthFormFragment.getMessageFromErrorBody(it, R.string.title_login_error)
                                    } else {
                                        R.string.title_login_error
                                    }
                                    // A not-activated account gets the activation dialog instead
                                    // of a snackbar, and its email is kept in resendEmail for the
                                    // dialog's Resend action.
                                    if (errorCode == R.string.error_not_activated) {
                                        resendEmail = body.email
                                        activationDialog.dialog.show()
                                    } else {
                                        coordinator_layout.snackErorr(applicationContext,
                                                getString(errorCode), Snackbar.LENGTH_INDEFINITE)
                                    }
                                },
                                { showConnectionError() },
                                { conflictDialog.show() })
                        showProgress(false)
                    })
        }
    }

    /**
     * Registers body's email and password with the event id and accepted terms. On success it
     * stores the email in the session through Session.setup and shows the after-registration
     * dialog instead of finishing, so that dialog's actions decide whether the screen closes.
     */
    @SuppressLint("CheckResult")
    fun performRegister(body: RegisterBodyModel) {

        var versionName: String
        try {
            versionName = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = "0.1.0"
        }

        val api = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.auth-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
                    .create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }

        if (api == null) {
            showConnectionError()
        } else {
            api.register(body)
                    .bindOnBackOutOnMain(this)
                    .doOnSubscribe { this.showProgress(true) }
                    .subscribe({
                        showProgress(false)

                        Session.setup("", "", body.email!!)
                        afterRegistrationDialog.dialog.show()
                    }, {
                        it.handleNetworkError(applicationContext,
                                { performRegister(body) },
                                {
                                    // The error message resource is resolved the same way as for
                                    // login, with title_login_error as the default when the body
                                    // gives nothing better.
                                    val errorCode = if (it != null) {
                                        AuthFormFragment.getMessageFromErrorBody(it, R.string.title_login_error)
                                    } else {
                                        R.string.title_login_error
                                    }
                                    mCoordinationLayout!!.snackErorr(applicationContext, getString(errorCode),
                                            Snackbar.LENGTH_INDEFINITE)
                                },
                                { showConnectionError() })
                        showProgress(false)
                    })
        }
    }

    /**
     * Shows an indefinite no-connection snackbar. It is used when an API can't be built and as the
     * connection-failure callback of every request in this class.
     */
    fun showConnectionError() {
        mCoordinationLayout!!.snackErorr(applicationContext, getString(R.string.error_no_connection), Snackbar.LENGTH_INDEFINITE)
    }

    /**
     * Cross-fades between the form and the loader over the system's short animation time. true
     * shows the loader and false brings the form back.
     */
    override fun showProgress(show: Boolean) {
        val shortTimeAnimation = resources.getInteger(android.R.integer.config_shortAnimTime)
        if (show) {
            mAuthForm.fadeOut(shortTimeAnimation)
            mAuthFormLoader.fadeIn(shortTimeAnimation)
        } else {
            mAuthForm.fadeIn(shortTimeAnimation)
            mAuthFormLoader.fadeOut(shortTimeAnimation)
        }
    }
}
