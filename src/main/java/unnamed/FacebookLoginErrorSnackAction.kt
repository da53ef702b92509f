/*
 * For Facebook login on the settings side, id 0 retries owner.actionFacebookLogin with the
 * captured fbToken and id 1 shows the no-connection snack error. Other ids throw
 * NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.settings.SettingsFacebookLoginCallback
import cz.raldaria.eventmobile.apetitpiknik.R

class FacebookLoginErrorSnackAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsFacebookLoginCallback).owner.actionFacebookLogin(capture.fbToken) })()
			1 -> ({ (capture as SettingsFacebookLoginCallback).owner.showSnackError(R.string.error_no_connection) })()
			else -> throw NullPointerException()
		}
	}
}
