/*
 * Settings login actions. Id 0 repeats owner.performLogin with the stored body, id 1 shows the
 * connection error, and id 2 writes an error-level log line and then shows the owner's
 * conflictDialog. Other ids throw NullPointerException.
 */
package unnamed

import android.util.Log
import cz.raldaria.eventmobile.activity.settings.SettingsPerformLoginCallback

class SettingsLoginRetryAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsPerformLoginCallback).owner.performLogin(capture.body) })()
			1 -> ({ (capture as SettingsPerformLoginCallback).owner.showConnectionError() })()
			2 -> ({
				Log.e("showing", "dialog!!!")
				(capture as SettingsPerformLoginCallback).owner.conflictDialog.show()
			})()
			else -> throw NullPointerException()
		}
	}
}
