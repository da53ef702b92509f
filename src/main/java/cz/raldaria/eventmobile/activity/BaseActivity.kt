/*
 * A shared base activity for screens built on RealmActivity, tying the session, terms acceptance
 * and background data errors to the activity lifecycle. On create it subscribes to terms updates
 * and to aggregate progress. On resume it marks the activity as in the foreground, pushes the last
 * known location to distance tracking and reconciles the session with the device accounts of the
 * app's account type. Errors from these flows are shown through one indefinite snackbar path in
 * showError.
 */
package cz.raldaria.eventmobile.activity

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.LayoutRes
import com.google.android.material.snackbar.Snackbar
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.isConnected
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager
import cz.raldaria.eventmobile.server.manager.distance.DistanceManager
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.util.BuildUtil
import cz.raldaria.eventmobile.view.dialog.TermsDialog

@SuppressLint("Registered")
open class BaseActivity(@LayoutRes layoutRes: Int) : RealmActivity(layoutRes) {

    /**
     * Created only on first use. It is bound to this activity, so each screen has its own
     * instance.
     */
    val termsDialog: TermsDialog by lazy { TermsDialog(this) }

    /**
     * No buttons are set here. openTermsDialog sets them each time before the dialog is shown.
     */
    val dontAgreeDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.title_terms_dialog)
                .setMessage(R.string.description_terms_dialog)
                .create()
    }

    /**
     * Does nothing by default. onResume calls it with true before reloading vouchers and with
     * false once they load.
     */
    open fun showProgress(show: Boolean) {}

    /**
     * Set to false in onPause and to true in onResume.
     */
    var isInForeground = true

    override fun applyOverrideConfiguration(configuration: Configuration?) {
        // on API 21-22 the configuration is left untouched
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return
        }

        // Only the incoming uiMode survives. Every other field is replaced by the base context's
        // configuration, so a night mode override stays while the rest follows the base resources.
        if (configuration != null) {
            val uiMode = configuration.uiMode
            configuration.setTo(baseContext.resources.configuration)
            configuration.uiMode = uiMode
        }

        super.applyOverrideConfiguration(configuration)
    }

    @SuppressLint("CheckResult")
    open fun initAggregateError() {
        // Failures of the stream itself are ignored. Only an Error state that carries a non-null
        // throwable reaches the user.
        AggregateManager.mProgressPublisher.bindOutOnMain(this).subscribe({
            // fourth listener state carries the failure
            if (it.state == AggregateManager.AggregateState.Error) {
                it.throwable?.let {
                    showAggregateError(it)
                }
            }
        }, { /* not needed */
        })
    }

    @SuppressLint("CheckResult")
    fun loadUserVouchersData(onFinished: (UserInfoModel) -> Unit, onError: (Throwable) -> Unit = { e -> Log.e("LOAD-USER-VOUCHERS", "error", e) }) {
        UserDataManager.loadUserVouchersData(this)
                ?.bindOnBackOutOnMain(this)
                ?.subscribe({
                    onFinished(it)
                }, { e ->
                    e.handleNetworkError(this,
                            { loadUserVouchersData(onFinished, onError) },
                            { onError(e) },
                            { onError(e) }) {
                        with(Session) {
                            logout(applicationContext, this@BaseActivity)
                        }
                    }
                })
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppData.termsPublisher.bindOutOnMain(this).subscribe({
            // The dialog opens only when the user is logged in, the terms are not null and the
            // terms are not valid.
            if (!Session.isLoggedIn || it == null || it.isValid()) return@subscribe
            openTermsDialog()
        })
        initAggregateError()
    }

    override fun onPause() {
        isInForeground = false
        super.onPause()
    }

    override fun onResume() {
        isInForeground = true
        // Distances follow the device: each screen brings the last known location.
        getLastKnownLocation(this)?.let { DistanceManager.latestLocation.onNext(it) }
        with(Session) {
            if (isLoggedIn) {
                // A logged-in session with no userId throws here instead of skipping the account
                // check.
                val user = userId ?: throw NullPointerException()
                // Stage builds append ".stage" to the account type. The lookup below must build
                // the same string.
                val account = AccountManager.get(applicationContext)
                        .getAccountsByType("cz.raldaria.eventmobile" + (if (BuildUtil.isStage) ".stage" else ""))
                        .find { it?.name == user }
                if (account == null) {
                    logout(applicationContext, this@BaseActivity)
                }
            }

            if (!isLoggedIn) {
                val accounts = AccountManager.get(applicationContext)
                        .getAccountsByType("cz.raldaria.eventmobile" + (if (BuildUtil.isStage) ".stage" else ""))
                // keep the first account and remove all others
                val account: Account? = if (accounts.isEmpty()) {
                    null
                } else {
                    accounts.forEachIndexed { index, item ->
                        if (index != 0 && item != null) {
                            AccountManager.get(applicationContext).removeAccount(item, null, null)
                        }
                    }
                    accounts[0]
                }
                if (account != null) {
                    val accountManager = AccountManager.get(applicationContext)
                    // The tokens come from the account's user data under the access_token and
                    // refresh_token keys.
                    val accessModel = AccessModel(
                            email = account.name,
                            accessToken = accountManager.getUserData(account, "access_token"),
                            refreshToken = accountManager.getUserData(account, "refresh_token")
                    )
                    // A null email falls back to an empty string.
                    setup(accessModel, accessModel.email ?: "")
                    createAccountFromSession(applicationContext)
                    state = Session.State.LoggedIn
                    UserDataManager.afterLoginInitialize(applicationContext)
                    showProgress(true)
                    // On success, progress is hidden and the activity finishes. The default
                    // onError only logs, so the progress stays shown after a failure.
                    loadUserVouchersData({
                        showProgress(false)
                        finish()
                    })
                }
            }

            // super.onResume runs last, after the session has been reconciled.
            super.onResume()
        }
    }

    @SuppressLint("CheckResult")
    fun openTermsDialog() {
        // The first callback handles acceptance with the chosen terms. The second handles refusal.
        termsDialog.show({ terms ->
            if (terms == null || !terms.isValid()) {
                AlertDialog.Builder(this@BaseActivity).setMessage(R.string.error_terms)
                        .setPositiveButton(R.string.action_ok) { dialog, _ -> dialog.dismiss() }.show()
                return@show
            }
            // A null publisher means no change request was made, so the "not edited" error is
            // shown instead.
            UserDataManager.sendUserDataChange(this@BaseActivity, terms)?.let { publisher ->
                publisher.bindOnBackOutOnMain(
                        this@BaseActivity
                ).subscribe({ AppData.setUserTerms(terms) }, { e ->
                    if (!isConnected()) {
                        showError(getString(R.string.error_no_connection))
                    } else {
                        e.handleNetworkError(applicationContext, { }, { showError(getString(R.string.error_user_not_edited)) })
                    }
                })
            } ?: run { showError(getString(R.string.error_user_not_edited)) }
            // The dialog closes as soon as the request starts, before the server answers.
            termsDialog.dialog.dismiss()
        }, {
            with(dontAgreeDialog) {
                // Both buttons are set again on every refusal. The positive button logs the user
                // out, and the negative one only closes the dialog.
                setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.title_logout)) { _, _ ->
                    Session.logout(applicationContext, this@BaseActivity)
                    dontAgreeDialog.dismiss()
                }
                setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_close)) { _, _ -> dismiss() }
                show()
            }
        })
    }

    fun showAggregateError(throwable: Throwable) {
        val message = throwable.message
        // The out-of-space message is chosen only when the message contains both "write()" and "No
        // space left on device". Any other or null message gives the generic aggregate I/O error.
        val errorMsgId = if (message != null && message.contains("write()") && message.contains("No space left on device")) {
            R.string.error_no_space_left
        } else {
            R.string.error_aggregate_io
        }
        showError(getString(errorMsgId))
    }

    fun showError(msg: String) {
        // mCoordinationLayout must be non-null here. The snackbar is indefinite, so it stays until
        // it is dismissed.
        mCoordinationLayout!!.let {
            it.snackErorr(applicationContext, msg, Snackbar.LENGTH_INDEFINITE)
        }
    }

}
