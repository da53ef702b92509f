/*
 * Builds the sign-in choice screen inside AuthenticationActivity and routes each choice to it:
 * Facebook, Apple, email, registration or continuing anonymously. The visible Facebook button only
 * emits on the activity's fbAccountsPublisher. That subscription clicks mRealFBButton, whose
 * callback, registered with the activity's callback manager, passes the token to
 * facebookLoginAction. Apple sign-in runs in a tagged dialog fragment that gets a shared result
 * callback. The host must be an AuthenticationActivity before onCreateView runs.
 */
package cz.raldaria.eventmobile.fragment.auth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.material.snackbar.Snackbar

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.adapter.voucher.snackErorr
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.service.appleSignIn.AppleSignInUtil
import cz.raldaria.eventmobile.service.appleSignIn.SignInWebViewDialogFragment
import cz.raldaria.eventmobile.service.appleSignIn.SignInWithAppleResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_auth_buttons.*
import kotlinx.android.synthetic.main.fragment_auth_buttons.view.*

class AuthButtonsFragment : Fragment() {

    // Kept so the synthetic lookups below can run on the inflated layout before it becomes the
    // fragment's view.
    private var mRootView: View? = null

    // Casts on every read, so it throws when the fragment is detached or hosted by another
    // activity.
    val authActivity: AuthenticationActivity
        get() = activity as AuthenticationActivity

    // Replaced in onCreateView and disposed there first; released for good in onDestroy.
    private var fbSubscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_auth_buttons, container, false)

        mRootView?.mRealFBButton?.apply {
            // Set a list of permissions
            setPermissions(listOf("public_profile", "email"))
        }

        // Register a callback to respond to the user
        mRootView?.mRealFBButton?.apply {
            // Cancel only logs; an error shows an indefinite error snackbar; success passes the
            // raw access token string to the activity.
            this.registerCallback(authActivity.mCallBackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    Log.i(AuthButtonsFragment::class.java.name, "Facebook login canceled")
                }

                override fun onError(error: FacebookException) {
                    Log.e(AuthButtonsFragment::class.java.name, "Facebook login failed", error)
                    authActivity.coordinatorLayout.snackErorr(
                            requireActivity().applicationContext,
                            getString(R.string.error_fb_login),
                            Snackbar.LENGTH_INDEFINITE
                    )
                }

                override fun onSuccess(loginResult: LoginResult) {
                    Log.e(AuthButtonsFragment::class.java.name, "Facebook token received")
                    authActivity.facebookLoginAction(loginResult.accessToken.token)
                }
            })
        }

        mRootView?.mLoginByFbButton?.apply {
            this.setOnClickListener {
                // Does not log in itself; the subscription below turns each emission into a click
                // on mRealFBButton.
                authActivity.fbAccountsPublisher.onNext(true)
            }
        }

        // One lambda serves both new and reattached dialogs: success sends the authorization code
        // to appleLoginAction, failure logs and shows an indefinite error snackbar, cancel only
        // logs.
        val callback: (SignInWithAppleResult) -> Unit = { result: SignInWithAppleResult ->
            when (result) {
                is SignInWithAppleResult.Success -> {
                    authActivity.appleLoginAction(result.authorizationCode)
                }
                is SignInWithAppleResult.Failure -> {
                    Log.e(AuthButtonsFragment::class.java.name, "Apple login failed", result.error)
                    authActivity.coordinatorLayout.snackErorr(
                        requireActivity().applicationContext,
                        getString(R.string.error_apple_login),
                        Snackbar.LENGTH_INDEFINITE
                    )
                }
                is SignInWithAppleResult.Cancel -> {
                    Log.i(AuthButtonsFragment::class.java.name, "Apple login canceled")
                }
            }
        }

        // Reattach the callback to an Apple sign-in dialog that is already shown
        val signInFragment =
                requireActivity()
                        .supportFragmentManager
                        .findFragmentByTag("SignInWebViewDialogFragment")
                        as? SignInWebViewDialogFragment
        // The safe cast leaves things unchanged when no fragment has that tag or it is another
        // type.
        signInFragment?.callback = callback

        mRootView?.mLoginByAppleButton?.setOnClickListener {
            AppleSignInUtil.show(requireActivity().supportFragmentManager, callback)
        }

        mRootView?.mLoginByEmailButton?.apply {
            this.setOnClickListener {
                authActivity.openLoginForm()
            }
        }

        mRootView?.mRegisterButton?.apply {
            this.setOnClickListener {
                // Only a GONE overlay is made visible; an INVISIBLE one stays as it is.
                if(authActivity.findViewById<View>(R.id.modalOverlay).visibility == View.GONE) {
                    authActivity.findViewById<View>(R.id.modalOverlay).visibility = View.VISIBLE
                }

                // Adding to the back stack keeps this fragment with its view destroyed, so Back
                // shows these buttons again through a new onCreateView.
                val mAuthTermsFragment = AuthTermsFragment()
                authActivity
                    .supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.mAuthFragmentWrapper, mAuthTermsFragment)
                    .addToBackStack(AuthTermsFragment::class.java.name)
                    .commit()
            }
        }

        mRootView?.mRegisterLaterButton?.apply {
            this.setOnClickListener {
                // The state is set before the activity continues, so whatever it starts already
                // sees Session.State.Anonymous.
                Session.state = Session.State.Anonymous
                authActivity.startAggregateAndFinish()
            }
        }

        // Observed on the main thread because performClick touches a view; the safe call skips the
        // click when mRealFBButton is not found. A view created again (back from the terms form)
        // replaces the subscription of the one before.
        fbSubscription?.dispose()
        fbSubscription = authActivity.fbAccountsPublisher.observeOn(AndroidSchedulers.mainThread()).subscribe {
            mRealFBButton?.performClick()
        }

        return mRootView!!
    }

    // Final release when the fragment itself goes away; between view recreations onCreateView
    // swaps the subscription instead.
    override fun onDestroy() {
        fbSubscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroy()
    }

}
