/*
 * Id 0 resends the captured forgotten-password body through owner.forgottenPasswordAction, and id
 * 1 shows the owner's connection error. The capture must be an AuthForgottenPasswordCallback, and
 * any other id throws NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.auth.AuthForgottenPasswordCallback

class AuthForgottenPasswordRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as AuthForgottenPasswordCallback).let { it.owner.forgottenPasswordAction(it.body) } })()
			1 -> ({ (capture as AuthForgottenPasswordCallback).owner.showConnectionError() })()
			else -> throw NullPointerException()
		}
	}
}
