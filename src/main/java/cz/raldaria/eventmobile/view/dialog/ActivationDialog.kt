package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import cz.raldaria.eventmobile.adapter.voucher.lazy
import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject

/**
 * The buttons only emit an Action. With autoDismiss off, the dialog stays open until a subscriber
 * dismisses it, even after OpenMail or Resend.
 */
class ActivationDialog(val mActivity: RxAppCompatActivity)   {

    enum class Action {
        OpenMail, Resend, Ok
    }

     /**
      * A PublishSubject replays nothing, so a click made before anyone subscribes is lost.
      */
     val actionPublisher = PublishSubject.create<Action>()

    val dialog by lazy {
        MaterialDialog.Builder(this.mActivity)
                .title(R.string.title_activation)
                .content(R.string.description_activation)
                .negativeText(R.string.action_open_mail)
                .neutralText(R.string.action_resend_email)
                .positiveText(R.string.action_ok)
                .onNegative { materialDialog, dialogAction -> this.actionPublisher.onNext(Action.OpenMail)  }
                .onNeutral { materialDialog, dialogAction ->  this.actionPublisher.onNext(Action.Resend) }
                .onPositive { materialDialog, dialogAction ->  this.actionPublisher.onNext(Action.Ok)  }
                .autoDismiss(false)
                .build()

    }
}
