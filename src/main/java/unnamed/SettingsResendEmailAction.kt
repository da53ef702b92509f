/*
 * Actions for resending the email from settings. Id 0 calls owner.performResendEmail again with
 * the same body, id 1 shows the connection error, and id 2 logs and then opens conflictDialog. An
 * unknown id throws NullPointerException.
 */
package unnamed

import android.util.Log
import cz.raldaria.eventmobile.activity.settings.SettingsPerformResendEmailCallback

class SettingsResendEmailAction (
	private val id: Int,
	private val capture: Any,
) : Function0<Unit> {
	override fun invoke() {
		when (id) {
			0 -> ({ (capture as SettingsPerformResendEmailCallback).owner.performResendEmail(capture.body) })()
			1 -> ({ (capture as SettingsPerformResendEmailCallback).owner.showConnectionError() })()
			2 -> ({
				Log.e("showing", "dialog!!!")
				(capture as SettingsPerformResendEmailCallback).owner.conflictDialog.show()
			})()
			else -> throw NullPointerException()
		}
	}
}
