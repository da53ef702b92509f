/*
 * Finds a check button in a TermsAndConditionsView: id 0 returns generalCheck and id 1 returns
 * personalCheck. The result is null when the view is null or lacks the button, and other ids throw
 * NullPointerException.
 */
package unnamed

import android.widget.ImageButton
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.view.TermsAndConditionsView

class TermsGeneralCheckButtonProvider (
	private val id: Int,
	private val capture: Any,
) : Function0<ImageButton?> {
	override fun invoke(): ImageButton? {
		return when (id) {
			0 -> ({ (capture as TermsAndConditionsView).view?.findViewById<ImageButton>(R.id.generalCheck) }).invoke()
			1 -> ({ (capture as TermsAndConditionsView).view?.findViewById<ImageButton>(R.id.personalCheck) }).invoke()
			else -> throw NullPointerException()
		}
	}
}
