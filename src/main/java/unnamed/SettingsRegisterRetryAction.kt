/*
 * On the settings side, id 0 resubmits the captured body through owner.performRegister and id 1
 * shows the owner's connection error. Any other id throws NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.settings.SettingsPerformRegisterCallback

class SettingsRegisterRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsPerformRegisterCallback).owner.performRegister(capture.body) })()
			1 -> ({ (capture as SettingsPerformRegisterCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
