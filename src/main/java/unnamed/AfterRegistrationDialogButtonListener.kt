/*
 * Forwards after-registration dialog button clicks to owner.actionPublisher of the captured
 * AfterRegistrationDialogLambda. Id 0 emits OpenMail and keeps the dialog shown, id 1 emits Ok and
 * then dismisses it, and other ids throw NullPointerException.
 */
package unnamed

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import cz.raldaria.eventmobile.view.dialog.AfterRegistrationDialog.Action

class AfterRegistrationDialogButtonListener (
	private val id: Int,
	private val capture: Any,
) : MaterialDialog.SingleButtonCallback {
	override fun onClick(dialog: MaterialDialog, action: DialogAction) {
		when (id) {
			0 -> ({ dialog: MaterialDialog, action: DialogAction -> (capture as AfterRegistrationDialogLambda).owner.actionPublisher.onNext(Action.OpenMail) }).invoke(dialog, action)
			1 -> ({ dialog: MaterialDialog, action: DialogAction ->
				(capture as AfterRegistrationDialogLambda).owner.actionPublisher.onNext(Action.Ok)
				dialog.dismiss()
			}).invoke(dialog, action)
			else -> throw NullPointerException()
		}
	}
}
