/*
 * Builds a three-button activation dialog and turns button presses into Action values on
 * actionPublisher. Callers subscribe to the subject, then show dialog, which is built once on
 * first access and reused.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject
import unnamed.ActivationDialogButtonListener
import unnamed.ActivationDialogLambda

/**
 * Each button emits its Action. With autoDismiss off, OpenMail keeps the dialog open; Resend and Ok
 * close it.
 */
class ActivationDialog(val mActivity: RxAppCompatActivity)   {

    enum class Action {
        OpenMail, Resend, Ok
    }

     /**
      * A PublishSubject replays nothing, so subscribe before the dialog is shown or earlier
      * presses are lost.
      */
     val actionPublisher = PublishSubject.create<Action>()

    /**
     * Built on first access, so the activity must be usable then; listener indices 0, 1 and 2
     * follow the ordinals of OpenMail, Resend and Ok.
     */
    val dialog by lazy {
        MaterialDialog.Builder(this.mActivity)
                .title(R.string.title_activation)
                .content(R.string.description_activation)
                .negativeText(R.string.action_open_mail)
                .neutralText(R.string.action_resend_email)
                .positiveText(R.string.action_ok)
                .onNegative(ActivationDialogButtonListener(0, ActivationDialogLambda(this)))
                .onNeutral(ActivationDialogButtonListener(1, ActivationDialogLambda(this)))
                .onPositive(ActivationDialogButtonListener(2, ActivationDialogLambda(this)))
                .autoDismiss(false)
                .build()

    }
}
