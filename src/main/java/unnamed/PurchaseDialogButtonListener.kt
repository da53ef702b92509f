/*
 * Turns the purchase dialog's buttons into payment choices on owner.purchasePublisher of the
 * captured PurchaseDialogLambda. Id 0 emits PaymentValue.UNLOCK and id 1 emits PaymentValue.BUY,
 * and both then dismiss the dialog. Other ids throw NullPointerException.
 */
package unnamed

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import cz.raldaria.eventmobile.model.realm.Handler.PaymentValue

class PurchaseDialogButtonListener (
	private val id: Int,
	private val capture: Any,
) : MaterialDialog.SingleButtonCallback {
	override fun onClick(dialog: MaterialDialog, action: DialogAction) {
		when (id) {
			0 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as PurchaseDialogLambda).owner.purchasePublisher.onNext(PaymentValue.UNLOCK)
				dialog.dismiss()
			}).invoke(dialog, action as DialogAction)
			1 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as PurchaseDialogLambda).owner.purchasePublisher.onNext(PaymentValue.BUY)
				dialog.dismiss()
			}).invoke(dialog, action as DialogAction)
			else -> throw NullPointerException()
		}
	}
}
