/*
 * For Facebook login on the auth screen, id 0 repeats owner.facebookLoginAction with the stored
 * fbToken and id 1 shows the connection error. Any other id throws NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.auth.AuthFacebookLoginCallback

class FacebookLoginRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as AuthFacebookLoginCallback).owner.facebookLoginAction(capture.fbToken) })()
			1 -> ({ (capture as AuthFacebookLoginCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
