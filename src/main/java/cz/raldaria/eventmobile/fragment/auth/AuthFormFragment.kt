/*
 * Builds one authentication form screen whose title, button labels and fields depend on the mode
 * read from the fragment arguments: login, registration or forgotten password. The fragment sets
 * up its views in onCreateView and hands every button click to an AuthFormClickListener, each
 * created with a fixed integer and a receiver. The companion helper turns a server error body into
 * a string resource id, so callers can show a message for a failed request.
 */
package cz.raldaria.eventmobile.fragment.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.GsonBuilder
import com.trello.rxlifecycle3.components.support.RxFragment

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.AuthFormMode
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.model.ErrorMessage
import cz.raldaria.eventmobile.view.AuthFormView

import okhttp3.ResponseBody

import unnamed.AuthFormClickListener

class AuthFormFragment: RxFragment() {

    /**
     * Resolved lazily on first access, so the arguments must be set before the view is created; a
     * missing argument or an unknown string falls back to LOGIN, e.g. "xyz" matches no entry's
     * mode and gives LOGIN.
     */
    val mode : AuthFormMode by lazy {
        val m = arguments?.getString(Arguments.AuthFormMode.name)
        AuthFormMode.values().firstOrNull { it.mode == m } ?: AuthFormMode.LOGIN
    }

    var mRootView: View? = null

    /**
     * Throws if the fragment is detached or hosted by any other activity type.
     */
    fun getAuthActivity(): AuthenticationActivity {
        return activity as AuthenticationActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_auth_form, container, false)
        // If the fragment has no activity, the layout is still inflated and returned but no text
        // or listener is set; inside this block getString resolves to the activity's.
        activity?.apply {
            when (mode) {
                AuthFormMode.LOGIN -> {
                    mRootView!!.apply {
                        findViewById<TextView>(R.id.mAuthFormTitle).text = getString(R.string.title_auth_form_login)
                        findViewById<Button>(R.id.mAuthFormConfirmButton).text = getString(R.string.action_login)
                        // Only an Active session prefills the email field, using the stored
                        // userId, with null turned into an empty string.
                        if (Session.state == Session.State.Active) {
                            (findViewById<AuthFormView>(R.id.mAuthFormView)).setEmail(Session.userId.orEmpty())
                        }
                        findViewById<Button>(R.id.mAuthFormBottomRightButton).text = getString(R.string.action_forgotten_password)

                        findViewById<Button>(R.id.mAuthFormBottomRightButton).setOnClickListener(
                                AuthFormClickListener(0, this@AuthFormFragment)
                        )
                    }
                }
                AuthFormMode.REGISTER -> {
                    mRootView!!.findViewById<TextView>(R.id.mAuthFormTitle).text = getString(R.string.title_auth_form_register)
                    mRootView!!.findViewById<Button>(R.id.mAuthFormConfirmButton).text = getString(R.string.action_register)
                    mRootView!!.findViewById<Button>(R.id.mAuthFormBottomRightButton).text = getString(R.string.action_skip_registration)

                    // Within the enclosing apply, this is the host activity rather than the
                    // fragment, unlike the other listeners.
                    mRootView!!.findViewById<Button>(R.id.mAuthFormBottomRightButton).setOnClickListener(
                            AuthFormClickListener(1, this)
                    )
                }
                // This mode gets no bottom-right click listener and keeps only the email field
                // enabled.
                AuthFormMode.FORGOTTEN_PASSWORD -> {
                    mRootView!!.findViewById<TextView>(R.id.mAuthFormTitle).text = getString(R.string.title_auth_form_forgotten_password)
                    mRootView!!.findViewById<AuthFormView>(R.id.mAuthFormView).disablePassword()
                    mRootView!!.findViewById<Button>(R.id.mAuthFormBottomRightButton).hide(false)
                    mRootView!!.findViewById<Button>(R.id.mAuthFormConfirmButton).text = getString(R.string.action_send)
                }
            }

            //Set up logo
            mRootView!!.findViewById<AuthFormView>(R.id.mAuthFormView).wrapper!!.findViewById<ImageView>(R.id.logo).hide(false)


            // The confirm and back listeners are attached in every mode, after the mode-specific
            // setup.
            mRootView!!.findViewById<Button>(R.id.mAuthFormConfirmButton).setOnClickListener(AuthFormClickListener(2, this@AuthFormFragment))
            mRootView!!.findViewById<Button>(R.id.mAuthFormBackButton).setOnClickListener(AuthFormClickListener(3, this@AuthFormFragment))
        }
        return mRootView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun getMessageFromErrorBody(errorBody: ResponseBody, defaultMessageId: Int): Int{
            var ret = defaultMessageId
            val errorModel =  GsonBuilder().create().fromJson(errorBody.string(), ErrorMessage::class.java)
            errorModel?.let {
                ret = when (it.statusCode){
                    "2" -> R.string.error_validation_email
                    "5","6" -> R.string.error_check_credentials
                    "1" -> R.string.error_fields_required
                    "3" -> R.string.error_email_registered
                    "17", "18" -> R.string.error_not_activated
                    else -> defaultMessageId
                }
            }

            return ret
        }
    }

    /**
     * The entry name is the Bundle key that the mode property reads.
     */
    enum class Arguments {
        AuthFormMode
    }
}
