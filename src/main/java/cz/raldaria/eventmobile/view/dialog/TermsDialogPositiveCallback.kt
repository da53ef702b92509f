/*
 * When the confirm button is pressed, reads the terms held by the dialog's termsView and passes
 * them to the caller, or null when that view is missing.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

class TermsDialogPositiveCallback(
    private val termsDialog: TermsDialog,
    private val onPositive: (UserInfoModel.UserInfoTerms?) -> Unit
) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        onPositive.invoke(termsDialog.termsView?.terms)
    }
}
