/*
 * Builds a two-button post-registration dialog whose presses are pushed as Action values to
 * actionPublisher; callers subscribe to it, then show dialog, which is created lazily once.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject
import unnamed.AfterRegistrationDialogButtonListener
import unnamed.AfterRegistrationDialogLambda

/**
 * Each button emits its Action. With autoDismiss off, OpenMail keeps the dialog open and Ok closes
 * it.
 */
class AfterRegistrationDialog(val mActivity: RxAppCompatActivity)   {

    enum class Action {
        OpenMail, Ok
    }

     /**
      * Publishes only to current subscribers, with no replay of earlier presses.
      */
     val actionPublisher = PublishSubject.create<Action>()

    /**
     * Indices 0 and 1 passed to the listeners match the ordinals of OpenMail and Ok, in the same
     * order as the buttons.
     */
    val dialog by lazy {
        MaterialDialog.Builder(this.mActivity)
                .title(R.string.title_after_registration)
                .content(R.string.description_after_registration)
                .negativeText(R.string.action_open_mail)
                .positiveText(R.string.action_ok)
                .onNegative(AfterRegistrationDialogButtonListener(0, AfterRegistrationDialogLambda(this)))
                .onPositive(AfterRegistrationDialogButtonListener(1, AfterRegistrationDialogLambda(this)))
                .autoDismiss(false)
                .build()

    }
}
