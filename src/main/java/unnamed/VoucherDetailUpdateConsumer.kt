/*
 * Applies voucher state changes to an open VoucherDetailActivity. Each value is a Pair of a
 * voucher id and a Boolean, and a change is applied only when a voucher is loaded and its id
 * equals the first element. Id 0 sets isFavorite and redraws the favorite state, and id 1 sets
 * isVisited and redraws the visited state. Id 2 ignores the Boolean and rebuilds the use-voucher
 * buttons. Other ids throw NullPointerException.
 */
package unnamed

import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import io.reactivex.functions.Consumer

class VoucherDetailUpdateConsumer (
	private val id: Int,
	private val capture: Any,
) : Consumer<Any?> {
	override fun accept(change: Any?) {
		when (id) {
			0 -> ({ change: Pair<Int, Boolean> ->
				val changeId: Int = change.first
				val newValue: Boolean = change.second
				// For example, (12, true) with mVoucher.id 12 marks the voucher as favorite, while
				// (7, true) leaves it untouched.
				if ((capture as VoucherDetailActivity).mVoucher != null && capture.mVoucher!!.id == changeId) {
					capture.isFavorite = newValue
					capture.setUpFavorite()
				}
			}).invoke(change as Pair<Int, Boolean>)
			1 -> ({ change: Pair<Int, Boolean> ->
				val changeId: Int = change.first
				val newValue: Boolean = change.second
				if ((capture as VoucherDetailActivity).mVoucher != null && capture.mVoucher!!.id == changeId) {
					capture.isVisited = newValue
					capture.setUpVisited()
				}
			}).invoke(change as Pair<Int, Boolean>)
			2 -> ({ change: Pair<Int, Boolean> ->
				val changeId: Int = change.first
				if ((capture as VoucherDetailActivity).mVoucher != null && capture.mVoucher!!.id == changeId) capture.setUpUseVoucherButtons()
			}).invoke(change as Pair<Int, Boolean>)
			else -> throw NullPointerException()
		}
	}
}
