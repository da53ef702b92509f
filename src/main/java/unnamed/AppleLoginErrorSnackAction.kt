/*
 * Snackbar actions for Apple login on the settings side. Id 0 retries owner.actionAppleLogin with
 * the captured appleToken, id 1 shows the no-connection snack error, and other ids throw
 * NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.settings.SettingsAppleLoginCallback
import cz.raldaria.eventmobile.apetitpiknik.R

class AppleLoginErrorSnackAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsAppleLoginCallback).owner.actionAppleLogin(capture.appleToken) })()
			1 -> ({ (capture as SettingsAppleLoginCallback).owner.showSnackError(R.string.error_no_connection) })()
			else -> throw NullPointerException()
		}
	}
}
