/*
 * Handles clicks on the voucher detail screen. Id 0 opens VoucherShopsActivity and passes the
 * current voucher's id under the name of the ShopsActivity VoucherId extra. Ids 1 and 2 both call
 * handleVoucherButtonClick. Other ids throw NullPointerException.
 */
package unnamed

import android.content.Intent
import android.view.View
import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.activity.voucher.VoucherShopsActivity

class VoucherDetailButtonClickListener (
	private val id: Int,
	private val capture: Any,
) : View.OnClickListener {
	override fun onClick(v: View?) {
		when (id) {
			// The id read here is null when no voucher is loaded, and it is passed to the extra as
			// it is.
			0 -> ({ v: View? ->
				val id: Int? = (capture as VoucherDetailActivity).mVoucher?.id
				val intent: Intent = Intent(capture, VoucherShopsActivity::class.java)
				intent.putExtra(ShopsActivity.Extras.VoucherId.name, id)
				capture.startActivity(intent)
			}).invoke(v)
			1 -> ({ v: View? ->
				(capture as VoucherDetailActivity).handleVoucherButtonClick()
			}).invoke(v)
			2 -> ({ v: View? ->
				(capture as VoucherDetailActivity).handleVoucherButtonClick()
			}).invoke(v)
			else -> throw NullPointerException()
		}
	}
}
