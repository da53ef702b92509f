/*
 * Forwards voucher state changes to the list shown in VouchersActivity. Each value is a Pair of a
 * voucher id and a new Boolean, and the vouchersList view is looked up again on every event and
 * told to update that item. Id 0 updates favourite and id 1 updates visited, both also passing
 * mFilterContainer, while id 2 updates used without it. Each change is logged at error level, and
 * other ids throw NullPointerException.
 */
package unnamed

import android.util.Log
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.view.voucher.VouchersList
import io.reactivex.functions.Consumer

class VoucherStateChangeConsumer (
	private val id: Int,
	private val capture: Any,
) : Consumer<Any?> {
	override fun accept(change: Any?) {
		when (id) {
			0 -> ({ change: Pair<Int, Boolean> ->
				val (changeId, newValue) = change
				// For example, (12, false) logs "changed favourite of 12" and then calls
				// updateItemFavourite(12, false, mFilterContainer).
				Log.e("FAVOURITE", "changed favourite of " + changeId)
				(capture as VouchersActivity).findViewById<VouchersList>(R.id.vouchersList).updateItemFavourite(changeId, newValue, capture.mFilterContainer)
			}).invoke(change as Pair<Int, Boolean>)
			1 -> ({ change: Pair<Int, Boolean> ->
				val (changeId, newValue) = change
				Log.e("VISITED", "changed visited of " + changeId)
				(capture as VouchersActivity).findViewById<VouchersList>(R.id.vouchersList).updateItemVisited(changeId, newValue, capture.mFilterContainer)
			}).invoke(change as Pair<Int, Boolean>)
			2 -> ({ change: Pair<Int, Boolean> ->
				val (changeId, newValue) = change
				Log.e("USED", "changed used of " + changeId)
				(capture as VouchersActivity).findViewById<VouchersList>(R.id.vouchersList).updateItemUsed(changeId, newValue)
			}).invoke(change as Pair<Int, Boolean>)
			else -> throw NullPointerException()
		}
	}
}
