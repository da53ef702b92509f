/*
 * Answers the first-use dialog by pushing a Boolean into owner.firstUseSubject of the captured
 * FirstUseDialogLambda and then dismissing the dialog. Id 0 sends false and id 1 sends true. Other
 * ids throw NullPointerException.
 */
package unnamed

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class FirstUseDialogButtonListener (
	private val id: Int,
	private val capture: Any,
) : MaterialDialog.SingleButtonCallback {
	override fun onClick(dialog: MaterialDialog, action: DialogAction) {
		when (id) {
			0 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as FirstUseDialogLambda).owner.firstUseSubject.onNext(false)
				dialog.dismiss()
			}).invoke(dialog, action)
			1 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as FirstUseDialogLambda).owner.firstUseSubject.onNext(true)
				dialog.dismiss()
			}).invoke(dialog, action)
			else -> throw NullPointerException()
		}
	}
}
