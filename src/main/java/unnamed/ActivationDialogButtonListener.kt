/*
 * Routes the activation dialog's button clicks to the owner of the captured
 * ActivationDialogLambda. The id picks the button, and each branch pushes an Action onto
 * owner.actionPublisher. Any id other than 0, 1 or 2 throws NullPointerException.
 */
package unnamed

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import cz.raldaria.eventmobile.view.dialog.ActivationDialog.Action

class ActivationDialogButtonListener (
	private val id: Int,
	private val capture: Any,
) : MaterialDialog.SingleButtonCallback {
	override fun onClick(dialog: MaterialDialog, action: DialogAction) {
		when (id) {
			// Id 0 emits OpenMail and leaves the dialog open.
			0 -> ({ dialog: MaterialDialog, action: DialogAction -> (capture as ActivationDialogLambda).owner.actionPublisher.onNext(Action.OpenMail) }).invoke(dialog, action)
			1 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as ActivationDialogLambda).owner.actionPublisher.onNext(Action.Resend)
				// After Resend is emitted, this closes the owner's own dialog field, not the
				// dialog passed to onClick.
				capture.owner.dialog.dismiss()
			}).invoke(dialog, action)
			2 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as ActivationDialogLambda).owner.actionPublisher.onNext(Action.Ok)
				dialog.dismiss()
			}).invoke(dialog, action)
			else -> throw NullPointerException()
		}
	}
}
