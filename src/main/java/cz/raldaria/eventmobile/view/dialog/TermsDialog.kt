/*
 * Shows a terms-and-conditions dialog that cannot be cancelled, closed by touching outside or
 * auto-dismissed, and passes the user's choice to caller lambdas through the two callback classes.
 * No button closes the dialog, so dismissing it is left to those lambdas.
 */
package cz.raldaria.eventmobile.view.dialog

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.view.TermsAndConditionsView

class TermsDialog(
    val mActivity: BaseActivity
) {
    private val mDialog by lazy {
        MaterialDialog.Builder(mActivity)
            .customView(R.layout.terms_dialog, false)
            .positiveText(R.string.action_confirm)
            .negativeText(R.string.action_dont_agree)
            .autoDismiss(false)
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .build()
    }

    val termsView by lazy {
        // This is null when the layout has no termsView or that view is not a
        // TermsAndConditionsView, and the confirm callback then passes null terms.
        dialog.customView?.findViewById<View>(R.id.termsView) as? TermsAndConditionsView
    }

    val dialog: MaterialDialog
        get() = mDialog

    fun show(onPositive: (UserInfoModel.UserInfoTerms?) -> Unit, onNegative: () -> Unit) {
        dialog.builder.onPositive(TermsDialogPositiveCallback(this, onPositive))
        dialog.builder.onNegative(TermsDialogNegativeCallback(onNegative))
        dialog.show()
    }
}
