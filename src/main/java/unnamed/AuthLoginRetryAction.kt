/*
 * Actions for the auth login flow. Id 0 repeats owner.performLogin with the captured body, id 1
 * shows the connection error, and id 2 logs and then shows the owner's conflictDialog. Other ids
 * throw NullPointerException.
 */
package unnamed

import android.util.Log
import cz.raldaria.eventmobile.activity.auth.AuthPerformLoginCallback

class AuthLoginRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as AuthPerformLoginCallback).owner.performLogin(capture.body) })()
			1 -> ({ (capture as AuthPerformLoginCallback).owner.showConnectionError() })()
			2 -> ({
				Log.e("showing", "dialog!!!")
				(capture as AuthPerformLoginCallback).owner.conflictDialog.show()
			})()
			else -> throw NullPointerException()
		}
	}
}
