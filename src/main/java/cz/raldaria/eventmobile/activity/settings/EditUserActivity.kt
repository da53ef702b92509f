/*
 * Settings screen where the signed-in user changes first and last name and, optionally, the
 * password, with the name fields pre-filled from Session. The save button checks connectivity and
 * validates the password pair. It then builds either a names-only or a names-plus-password patch
 * and passes it to edit. edit builds a Retrofit client on every call and sends the patch with the
 * Session access token. On success it writes the returned names back to Session and finishes with
 * RESULT_OK, while showProgress swaps the form for a loader during the request.
 */
package cz.raldaria.eventmobile.activity.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View

import com.google.android.material.snackbar.Snackbar

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.UserApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.user.UserPatchModel
import cz.raldaria.eventmobile.server.model.user.UserPatchModelBase
import cz.raldaria.eventmobile.server.model.user.UserPatchModelPass

import kotlinx.android.synthetic.main.activity_edit_user.*

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Edit user info
 */
class EditUserActivity : BaseActivity(R.layout.activity_edit_user) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun initializeLayouts() {
        // Later snackbars dereference mCoordinationLayout with !!, so it must be assigned here
        // before any save can run.
        mCoordinationLayout = findViewById(R.id.coordinator_layout)

        mEditUserFirstName.setText(Session.firstName ?: "")
        mEditUserLastName.setText(Session.lastName ?: "")

        mEditUserButton.setOnClickListener {
            val connManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo

            // activeNetworkInfo is null when there is no active network; both that case and a
            // disconnected network fall through to the not-connected snackbar.
            if (networkInfo != null && networkInfo.isConnected) {
                // Errors left from an earlier attempt are cleared, so only the current failures
                // are shown.
                mEditUserOldPassword.error = null
                mEditUserPassword.error = null

                val oldPassword: String? = mEditUserOldPassword.text.toString()
                val newPassword: String? = mEditUserPassword.text.toString()
                val oldPasswordSet = !oldPassword.isNullOrEmpty()
                val newPasswordSet = !newPassword.isNullOrEmpty()
                var focus: View? = null
                var cancel = false

                // Password validation runs only if at least one field is non-empty; leaving both
                // empty skips it and changes only names. Example: old "abc", new "" puts the
                // required error on the new field and sets cancel.
                if (oldPasswordSet || newPasswordSet) {
                    // Old password cannot be empty
                    if (oldPassword.isNullOrEmpty()) {
                        focus = mEditUserOldPassword
                        cancel = true
                        mEditUserOldPassword.error = getString(R.string.error_field_required)
                    }

                    // New password cannot be empty
                    if (newPassword.isNullOrEmpty()) {
                        focus = mEditUserPassword
                        cancel = true
                        mEditUserPassword.error = getString(R.string.error_field_required)
                    }
                }

                // Every branch that sets cancel also sets focus, so focus is non-null here; when
                // both checks fail, the new-password field wins because it is assigned last.
                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focus!!.requestFocus()
                } else {
                    // Name fields are sent exactly as typed, empty strings included, because
                    // nothing above checks them.
                    val patchUser: UserPatchModel = if (oldPassword.isNullOrEmpty() && newPassword.isNullOrEmpty()) {
                        // Change only names
                        UserPatchModelBase(mEditUserFirstName.text.toString(),
                                mEditUserLastName.text.toString())
                    } else {
                        // Change also pass
                        UserPatchModelPass(mEditUserFirstName.text.toString(),
                                mEditUserLastName.text.toString(),
                                mEditUserOldPassword.text.toString(),
                                mEditUserPassword.text.toString())
                    }

                    edit(patchUser)
                }
            }
            else {
                mCoordinationLayout?.snackErorr(applicationContext, getString(R.string.error_not_connected), Snackbar.LENGTH_LONG)
            }
        }
    }

    /**
     * With show true the form fades out and the loader fades in, using the system short animation
     * duration; false reverses this.
     */
    override fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        if (show) {
            mEditUserForm.fadeOut(shortAnimTime)
            mEditUserFormLoader.fadeIn(shortAnimTime)
        } else {
            mEditUserForm.fadeIn(shortAnimTime)
            mEditUserFormLoader.fadeOut(shortAnimTime)
        }
    }

    @SuppressLint("CheckResult")
    fun edit(body: UserPatchModel?) {
		// If the package lookup fails, "0.1.0" is used as the version passed to BaseClient
		// together with the app name.
		val versionName: String = try { applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName } catch (e: PackageManager.NameNotFoundException) { e.printStackTrace(); "0.1.0" }
        // Any exception while building the client leaves api null, which shows an indefinite
        // snackbar and stops instead of crashing.
        val api: UserApi? = try {
            BaseClient(versionName, applicationContext.getString(R.string.app_name)).getClient()
                    .let {
                        Retrofit.Builder()
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .baseUrl("https://app.events.example")
                                .addConverterFactory(GsonConverterFactory.create())
                                .callFactory(it)
                                .build()
                    }
                    .create(UserApi::class.java)
        } catch (e: Exception) {
            null
        }

        if (api == null) {
            mCoordinationLayout!!.snackErorr(applicationContext, getString(R.string.error_no_connection), Snackbar.LENGTH_INDEFINITE)
            return
        }

        // The runtime type of body picks the matching editUser overload, and Session.accessToken
        // must already be set or the !! throws.
        val observable = if (body is UserPatchModelPass)
            api.editUser(Session.accessToken!!, body)
        else
            api.editUser(Session.accessToken!!, body as UserPatchModelBase)

        // Progress is shown when the request is subscribed, so the form is hidden for the whole
        // call.
        observable.bindOnBackOutOnMain(this)
                .doOnSubscribe { showProgress(true) }
                .subscribe(
                        { userInfoModel ->
                            Session.firstName = userInfoModel.firstName
                            // Session is updated from the server response, not from the form
                            // fields.
                            Session.lastName = userInfoModel.lastName

                            showProgress(false)
                            // RESULT_OK tells the launching screen that the profile changed.
                            setResult(Activity.RESULT_OK)
                            finish()
                        },
                        { throwable ->
                            throwable.handleNetworkError(applicationContext, { edit(body) }, { mCoordinationLayout!!.snackErorr(applicationContext, getString(R.string.error_user_not_edited)) })
                            // handleNetworkError gets a retry that calls edit again with the same
                            // body, plus a fallback snackbar; the form is restored afterwards in
                            // every error case.
                            showProgress(false)
                        }
                )
    }

}
