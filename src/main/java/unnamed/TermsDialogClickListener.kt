/*
 * Handles the terms dialog buttons for the owner of the captured OpenTermsDialogLambda. Id 0
 * dismisses the terms dialog and then logs the session out through Session.logout with that owner.
 * Id 1 only closes dontAgreeDialog. Other ids throw NullPointerException.
 */
package unnamed

import android.content.DialogInterface
import cz.raldaria.eventmobile.preferences.Session

class TermsDialogClickListener (
	private val id: Int,
	private val capture: Any,
) : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface?, i: Int) {
		when (id) {
			0 -> ({ di: DialogInterface?, i: Int ->
				(capture as OpenTermsDialogLambda).owner.termsDialog.dialog.dismiss()
				Session.logout(capture.owner)
			}).invoke(di, i)
			1 -> ({ di: DialogInterface?, i: Int -> (capture as OpenTermsDialogLambda).owner.dontAgreeDialog.dismiss() }).invoke(di, i)
			else -> throw NullPointerException()
		}
	}
}
