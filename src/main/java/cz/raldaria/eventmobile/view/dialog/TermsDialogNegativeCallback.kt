/*
 * Adapts a no-argument lambda to the dialog button callback, ignoring which dialog and action
 * fired it.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class TermsDialogNegativeCallback(
    private val onNegative: () -> Unit
) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        onNegative.invoke()
    }
}
