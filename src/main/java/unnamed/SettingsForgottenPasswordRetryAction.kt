/*
 * For the forgotten-password request on the settings side, id 0 calls
 * owner.performForgottenPassword again with the captured body and id 1 shows the connection error.
 * Any other id throws NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.settings.SettingsPerformForgottenPasswordCallback

class SettingsForgottenPasswordRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsPerformForgottenPasswordCallback).owner.performForgottenPassword(capture.body) })()
			1 -> ({ (capture as SettingsPerformForgottenPasswordCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
