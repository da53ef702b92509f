/*
 * Fetches one image from an AdditionalSaleView's view. Id 0 returns the left voucher image and id
 * 1 the right one. Any other id throws NullPointerException.
 */
package unnamed

import android.widget.ImageView
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.view.AdditionalSaleView

class AdditionalSaleImageViewProvider (
	private val id: Int,
	private val capture: Any,
) : Function0<ImageView?> {
	override fun invoke(): ImageView? {
		return when (id) {
			// Returns null when the view is null, so callers must handle a missing layout.
			0 -> ({ (capture as AdditionalSaleView).view?.findViewById<ImageView>(R.id.voucherAdditionalSaleImageLeft) }).invoke()
			1 -> ({ (capture as AdditionalSaleView).view?.findViewById<ImageView>(R.id.voucherAdditionalSaleImageRight) }).invoke()
			else -> throw NullPointerException()
		}
	}
}
