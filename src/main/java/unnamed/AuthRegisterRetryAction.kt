/*
 * Id 0 resubmits the captured registration body via owner.performRegister, and id 1 shows the
 * owner's connection error. Any other id throws NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.auth.AuthPerformRegisterCallback

class AuthRegisterRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as AuthPerformRegisterCallback).owner.performRegister(capture.body) })()
			1 -> ({ (capture as AuthPerformRegisterCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
