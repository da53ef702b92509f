/*
 * For Apple login on the auth screen, id 0 repeats owner.appleLoginAction with the saved
 * appleToken and id 1 shows the connection error. Other ids throw NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.auth.AuthAppleLoginCallback

class AppleLoginRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as AuthAppleLoginCallback).owner.appleLoginAction(capture.appleToken) })()
			1 -> ({ (capture as AuthAppleLoginCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
