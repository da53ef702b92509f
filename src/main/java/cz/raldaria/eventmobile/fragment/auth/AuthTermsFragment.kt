/*
 * Shows the terms screen of the authentication flow and routes its three buttons through the host
 * AuthenticationActivity. Confirming requires the general terms to be set, stores the chosen terms
 * in AppData and opens the registration form, back delegates to the activity and skip continues as
 * an anonymous session. Each handler casts the activity, so the fragment works only inside
 * AuthenticationActivity.
 */
package cz.raldaria.eventmobile.fragment.auth

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.AuthFormMode
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.view.TermsAndConditionsView

class AuthTermsFragment: Fragment() {

    private var mRootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_auth_terms, container, false)
        mRootView?.findViewById<Button>(R.id.confirmButton)?.setOnClickListener{
            // Only the general terms are checked; when they are null the user gets an error dialog
            // and stays on this screen.
            if (mRootView?.findViewById<TermsAndConditionsView>(R.id.termsView)?.terms?.general == null){
                AlertDialog.Builder(activity as AuthenticationActivity)
                        .setMessage(R.string.error_terms)
                        .setPositiveButton(R.string.action_ok) { dialog, id ->
                            dialog.dismiss()
                        }
                        .show()
            } else {
                // Terms are saved before the register form opens, so that form can rely on them.
                AppData.setUserTerms(mRootView?.findViewById<TermsAndConditionsView>(R.id.termsView)?.terms)
                (activity as AuthenticationActivity).findViewById<View>(R.id.modalOverlay).apply {
                    // Only GONE is switched to VISIBLE; an INVISIBLE overlay is left as it is.
                    if (visibility == View.GONE) {
                        visibility = View.VISIBLE
                    }
                }
                (activity as AuthenticationActivity).openFormFragment(AuthFormMode.REGISTER)
            }
        }
        mRootView?.findViewById<Button>(R.id.backButton)?.setOnClickListener{
            (activity as AuthenticationActivity).goBack()
        }
        mRootView?.findViewById<Button>(R.id.skipButton)?.setOnClickListener{
            // The session is marked Anonymous before the activity starts the next step and
            // finishes.
            Session.state = Session.State.Anonymous
            (activity as AuthenticationActivity).startAggregateAndFinish()
        }
        // Non-null here because inflate returned a view above.
        return mRootView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
