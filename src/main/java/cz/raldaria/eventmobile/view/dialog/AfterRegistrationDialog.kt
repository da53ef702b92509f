package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.adapter.voucher.lazy
import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject

/**
 * Each button only emits its Action. Because autoDismiss is off, a subscriber has to dismiss the
 * dialog itself.
 */
class AfterRegistrationDialog(val mActivity: RxAppCompatActivity)   {

    enum class Action {
        OpenMail, Ok
    }

     /**
      * A PublishSubject keeps no history, so subscribe before the dialog is shown.
      */
     val actionPublisher = PublishSubject.create<Action>()

    val dialog by lazy {
        MaterialDialog.Builder(this.mActivity)
                .title(R.string.title_after_registration)
                .content(R.string.description_after_registration)
                .negativeText(R.string.action_open_mail)
                .positiveText(R.string.action_ok)
                .onNegative { materialDialog, dialogAction -> this.actionPublisher.onNext(Action.OpenMail)  }
                .onPositive { materialDialog, dialogAction ->  this.actionPublisher.onNext(Action.Ok)  }
                .autoDismiss(false)
                .build()

    }
}
