/*
 * Looks up text views from two kinds of view. Id 0 expects an AdditionalSaleView and returns its
 * sale text. Ids 1 to 5 expect a TermsAndConditionsView and return, in that order, the general
 * text, personal text, description, legend and title. Pairing an id with the wrong capture type
 * throws ClassCastException, and any other id throws NullPointerException. A null view yields
 * null.
 */
package unnamed

import android.widget.TextView
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.view.AdditionalSaleView
import cz.raldaria.eventmobile.view.TermsAndConditionsView

class TermsTextViewProvider (
	private val id: Int,
	private val capture: Any,
) : Function0<TextView?> {
	override fun invoke(): TextView? {
		return when (id) {
			0 -> ({ (capture as AdditionalSaleView).view?.findViewById<TextView>(R.id.voucherAdditionalSaleText) }).invoke()
			1 -> ({ (capture as TermsAndConditionsView).view?.findViewById<TextView>(R.id.generalText) }).invoke()
			2 -> ({ (capture as TermsAndConditionsView).view?.findViewById<TextView>(R.id.personalText) }).invoke()
			3 -> ({ (capture as TermsAndConditionsView).view?.findViewById<TextView>(R.id.termsDescription) }).invoke()
			4 -> ({ (capture as TermsAndConditionsView).view?.findViewById<TextView>(R.id.termsLegend) }).invoke()
			5 -> ({ (capture as TermsAndConditionsView).view?.findViewById<TextView>(R.id.termsTitle) }).invoke()
			else -> throw NullPointerException()
		}
	}
}
