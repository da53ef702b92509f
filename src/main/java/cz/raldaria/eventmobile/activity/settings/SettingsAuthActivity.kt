/*
 * Offers sign-in through Facebook, Apple or an email form, plus registration, and closes once the
 * user is logged in. Facebook and Apple tokens are posted to the auth server through a Retrofit
 * client built per attempt. A successful answer fills Session, stores the account, starts user
 * data initialization and loads vouchers before the screen finishes. A stored account found while
 * the layout is set up logs the user in without a network login. Any Session state change seen
 * while logged in also finishes the screen with RESULT_OK, which covers logins completed in the
 * form activity.
 */
package cz.raldaria.eventmobile.activity.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.material.snackbar.Snackbar
import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.fragment.auth.AuthFormFragment
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.auth.AppleLoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.FacebookLoginBodyModel
import cz.raldaria.eventmobile.service.appleSignIn.AppleSignInUtil
import cz.raldaria.eventmobile.service.appleSignIn.SignInWebViewDialogFragment
import cz.raldaria.eventmobile.service.appleSignIn.SignInWithAppleResult
import cz.raldaria.eventmobile.util.AccountManagerUtil
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SettingsAuthActivity : BaseActivity(R.layout.activity_settings_auth) {

    /**
     * Receives every activity result whose request code is not the registration one, so the
     * Facebook SDK can complete the flow started by the hidden LoginButton registered on it.
     */
    val mCallBackManager: CallbackManager = CallbackManagerImpl()

    /**
     * Read lazily from the launching intent. Missing extras or a missing key give false, and the
     * flag only switches the title text.
     */
    private val unlock by lazy { intent.extras?.getBoolean(Extras.Unlock.name) ?: false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept for showSnackError. If the layout has no such view, errors are not shown.
        mCoordinationLayout = findViewById(R.id.coordinator_layout)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Because this reacts to any state change, a login finished in SettingsAuthFormActivity
        // also closes this screen with RESULT_OK.
        Session.mStateChangePublisher.bindOutOnMain(this).subscribe {
            if (Session.isLoggedIn) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun initializeLayouts() {
        findViewById<TextView>(R.id.titleText).setText(if (unlock) R.string.title_auth_need_unlock else R.string.title_auth_need)

        // Facebook is asked for the profile and the email address.
        findViewById<LoginButton>(R.id.mRealFBButton).setReadPermissions(listOf("public_profile", "email"))
        findViewById<LoginButton>(R.id.mRealFBButton)
                .registerCallback(mCallBackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // Only the raw access token string is sent on to the server login.
                        actionFacebookLogin(loginResult.accessToken.token)
                    }

                    // A cancelled Facebook login leaves the screen as it is, with no message.
                    override fun onCancel() {}

                    override fun onError(exception: FacebookException) {
                        showSnackError(R.string.error_fb_login)
                    }
                })

        // A dialog already registered under this tag gets the callback again; the Apple button opens
        // a new one with it.
        AppleSignInUtil.configuration.apply {
            // One callback instance serves both the reattached dialog and each new dialog opened
            // by the button, so Apple results are handled the same way in both cases.
            val appleCallback: (SignInWithAppleResult) -> Unit = { result: SignInWithAppleResult ->
                when (result) {
                    is SignInWithAppleResult.Success -> {
                        actionAppleLogin(result.authorizationCode)
                    }
                    is SignInWithAppleResult.Failure -> {
                        Log.e(SettingsAuthActivity::class.java.name, "Apple login failed", result.error)

                        showSnackError(R.string.error_apple_login)
                    }
                    is SignInWithAppleResult.Cancel -> {
                        Log.i(SettingsAuthActivity::class.java.name, "Apple login canceled")
                    }
                }
            }
            (supportFragmentManager.findFragmentByTag("SignInWebViewDialogFragment") as? SignInWebViewDialogFragment)?.callback = appleCallback
            findViewById<Button>(R.id.mLoginByAppleButton).setOnClickListener {
                AppleSignInUtil.show(supportFragmentManager, appleCallback)
            }
        }

        // The visible frame forwards taps to the hidden SDK LoginButton, so the SDK flow and the
        // callback registered above still run.
        findViewById<FrameLayout>(R.id.mLoginByFbButton).setOnClickListener {
            findViewById<LoginButton>(R.id.mRealFBButton).performClick()
        }
        findViewById<FrameLayout>(R.id.mLoginByEmailButton).setOnClickListener {
            startLogin(false)
        }

        // Started for a result. RESULT_OK under AUTH_AFTER_REGISTRATION_REQUEST_CODE opens the
        // email login with afterRegistration set to true.
        findViewById<Button>(R.id.mRegisterButton).setOnClickListener { view ->
            startActivityForResult(Intent(this, SettingsAuthFormActivity::class.java).apply {
                putExtra(AuthFormFragment.Arguments.AuthFormMode.name, "register")
                putExtra(SettingsAuthFormActivity.Extras.AfterRegistration.name, false)
            }, AUTH_AFTER_REGISTRATION_REQUEST_CODE)
        }

        // When a stored account email is returned, the session is rebuilt from its saved access
        // model, and a null email becomes an empty string. The finish callback here does not call
        // setResult itself.
        AccountManagerUtil.getExistingAndRemoveOthers(applicationContext)?.let { accountEmail ->
            val accessModel = AccountManagerUtil.getAccessModel(applicationContext, accountEmail)
            Session.setup(accessModel, accessModel.email ?: "")
            Session.createAccountFromSession(applicationContext)
            Session.state = Session.State.LoggedIn
            UserDataManager.afterLoginInitialize(applicationContext)

            showProgress(true)
            loadUserVouchersData({
                showProgress(false)
                finish()
            })
        }
    }

    /**
     * Reads the app version name, falling back to "0.1.0" if the package is not found. It then
     * builds a new Retrofit AuthApi and posts the Facebook token. Any exception while building the
     * client leaves authApi null before the let block.
     */
    fun actionFacebookLogin(fbToken: String) {
        val versionName = try {
            val packageInfo = applicationContext.run { packageManager.getPackageInfo(packageName, 0) }
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        val baseUrl = "https://app.example"
        val authApi = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
            retrofit.create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }
        authApi!!.let { api ->
            val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            api.fbLogin(FacebookLoginBodyModel(fbToken, deviceId, AppData.resolveEventId(true)))
                    .bindOnBackOutOnMain(this@SettingsAuthActivity)
                    .doOnSubscribe {
                        // The loader shows when the request is subscribed, not when it is built.
                        showProgress(true)
                    }
                    .subscribe({ userData: AccessModel ->
                        setUserAndFinish(userData, true)
                    }, { error ->
                        error.handleNetworkError(
                                applicationContext,
                                { actionFacebookLogin(fbToken) }, { body ->
                            showSnackError(if (body != null) AuthFormFragment.getMessageFromErrorBody(body, R.string.title_login_error) else R.string.title_login_error)
                        }, { showSnackError(R.string.error_no_connection) }
                        )
                        // After a token refresh the whole login reruns with the same token. The
                        // loader is hidden straight after the error is handed over.
                        showProgress(false)
                    })
        }
    }

    /**
     * Mirrors actionFacebookLogin but posts the Apple authorization code and marks the session as
     * not Facebook.
     */
    fun actionAppleLogin(appleToken: String) {
        val versionName = try {
            val packageInfo = applicationContext.run { packageManager.getPackageInfo(packageName, 0) }
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        val baseUrl = "https://app.example"
        val authApi = try {
            val client = BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callFactory(client)
                    .build()
            retrofit.create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }
        // If building the client failed, authApi is null and nothing is sent, with no message
        // shown.
        authApi?.let { api ->
            val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            api.appleLogin(AppleLoginBodyModel(appleToken, deviceId, AppData.resolveEventId(true)))
                    .bindOnBackOutOnMain(this@SettingsAuthActivity)
                    .doOnSubscribe {
                        showProgress(true)
                    }
                    .subscribe({ userData: AccessModel ->
                        setUserAndFinish(userData, false)
                    }, { error ->
                        error.handleNetworkError(
                                applicationContext,
                                { actionAppleLogin(appleToken) }, { body ->
                            showSnackError(if (body != null) AuthFormFragment.getMessageFromErrorBody(body, R.string.title_login_error) else R.string.title_login_error)
                        }, { showSnackError(R.string.error_no_connection) }
                        )
                        // This runs after handleNetworkError returns, so the content becomes
                        // visible again even when that call starts a retry.
                        showProgress(false)
                    })
        }
    }

    /**
     * Requires a non-null email in the model. Session fields and state are set, and RESULT_OK is
     * recorded before vouchers load, so the result is already in place whichever path finishes the
     * activity.
     */
    private fun setUserAndFinish(model: AccessModel, isFacebook: Boolean) {
        Session.setup(model, model.email!!)
        Session.createAccountFromSession(applicationContext)
        Session.isFacebook = isFacebook
        Session.state = Session.State.LoggedIn
        setResult(Activity.RESULT_OK)
        UserDataManager.afterLoginInitialize(applicationContext)

        // finish runs only as the completion callback of loadUserVouchersData, and the loader
        // shown by the login call stays visible until then.
        loadUserVouchersData({ finish() })
    }

    fun showSnackError(errorCode: Int) {
        // Uses an indefinite length, so the error stays on screen until the user dismisses it or
        // another snack replaces it.
        mCoordinationLayout?.snackErorr(applicationContext, getString(errorCode), Snackbar.LENGTH_INDEFINITE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The registration request code is handled here. Every other code is passed to the
        // Facebook callback manager.
        when (requestCode) {
            AUTH_AFTER_REGISTRATION_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    startLogin(true)
                }
            }
            else -> mCallBackManager.onActivityResult(requestCode, resultCode, data)
        }
        // super runs after the routing, so BaseActivity sees every result as well.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showProgress(show: Boolean) {
        // The platform's short animation duration drives both fades, so content and loader
        // cross-fade in step.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        if (show) {
            findViewById<LinearLayout>(R.id.mContent).fadeOut(shortAnimTime)
            findViewById<ProgressBar>(R.id.mLoader).fadeIn(shortAnimTime)
        } else {
            findViewById<LinearLayout>(R.id.mContent).fadeIn(shortAnimTime)
            findViewById<ProgressBar>(R.id.mLoader).fadeOut(shortAnimTime)
        }
    }

    /**
     * Started without a request code, so this screen learns of a successful email login only
     * through the Session state subscription set up in onCreate.
     */
    fun startLogin(afterRegistration: Boolean) {
        startActivity(Intent(this, SettingsAuthFormActivity::class.java).apply {
            putExtra(AuthFormFragment.Arguments.AuthFormMode.name, "login")
            putExtra(SettingsAuthFormActivity.Extras.AfterRegistration.name, afterRegistration)
        })
    }

    enum class Extras {
        Unlock
    }

    companion object {
        /**
         * Value 2 marks the registration launch. Results under any other code go to the Facebook
         * manager.
         */
        const val AUTH_AFTER_REGISTRATION_REQUEST_CODE = 2
    }

}
