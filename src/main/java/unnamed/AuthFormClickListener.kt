/*
 * Handles clicks on the authentication form, with the id choosing the button: 0 opens the
 * forgotten-password form, 1 continues anonymously, 2 submits the form and 3 goes back. The submit
 * path hides the soft keyboard and reads mail and password from the AuthFormView. It then builds a
 * request body whose type follows the fragment's mode and hands it to the authentication activity.
 * Other ids throw NullPointerException.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.AuthFormMode
import cz.raldaria.eventmobile.fragment.auth.AuthFormFragment
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.view.AuthFormView

class AuthFormClickListener (
	private val id: Int,
	private val capture: Any,
) : View.OnClickListener {
	override fun onClick(v: View?) {
		when (id) {
			0 -> ({ v: View? -> (capture as AuthFormFragment).getAuthActivity().openFormFragment(AuthFormMode.FORGOTTEN_PASSWORD) }).invoke(v)
			// Here capture is the AuthenticationActivity, not AuthFormFragment.
			1 -> ({ v: View? ->
				Session.state = Session.State.Anonymous
				(capture as AuthenticationActivity).startAggregateAndFinish()
			}).invoke(v)
			2 -> ({ v: View? ->
				val authForm: AuthFormView = (capture as AuthFormFragment).mRootView!!.findViewById(R.id.mAuthFormView)
				if (!authForm.validateFields()) {
					// Nothing is sent when the fragment is detached and activity is null.
					val activity: Activity? = capture.activity
					if (activity != null) {
						// The keyboard is hidden only when some view holds focus, because its
						// window token is required.
						val view: View? = activity.currentFocus
						if (view != null) {
							val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
							imm.hideSoftInputFromWindow(view.windowToken, 0)
						}
						// getData yields the mail as first and the password as second. mRootView
						// must still be inflated, or the !! throws.
						val form: Pair<String, String> = capture.mRootView!!.findViewById<AuthFormView>(R.id.mAuthFormView).getData()
						val mail: String = form.first
						val password: String = form.second
						when (capture.mode) {
							AuthFormMode.LOGIN -> {
								// Only login sends the device's ANDROID_ID, alongside the event id
								// from resolveEventId(false).
								val androidId: String = Settings.Secure.getString(activity.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
								val eventId: String = AppData.resolveEventId(false)
								val body: LoginBodyModel = LoginBodyModel(mail, password, androidId, eventId)
								capture.getAuthActivity().performLogin(body)
							}
							AuthFormMode.REGISTER -> {
								val eventId: String = AppData.resolveEventId(false)
								// Registration also carries the terms stored in AppData.
								val terms: UserInfoModel.UserInfoTerms = AppData.getTerms()
								val body: RegisterBodyModel = RegisterBodyModel(mail, password, eventId, terms)
								capture.getAuthActivity().performRegister(body)
							}
							AuthFormMode.FORGOTTEN_PASSWORD -> {
								val eventId: String = AppData.resolveEventId(false)
								// The forgotten-password request sends only the mail and the event
								// id.
								val body: ResendBodyModel = ResendBodyModel(mail, eventId)
								capture.getAuthActivity().forgottenPasswordAction(body)
							}
						}
					}
				}
			}).invoke(v)
			3 -> ({ v: View? -> (capture as AuthFormFragment).getAuthActivity().goBack() }).invoke(v)
			else -> throw NullPointerException()
		}
	}
}
