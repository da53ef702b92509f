/*
 * Shows a purchase prompt whose unlock and buy buttons push Handler.PaymentValue choices to
 * purchasePublisher, while the close button only dismisses.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Handler

import io.reactivex.subjects.PublishSubject

class PurchaseDialog(val mActivity: BaseActivity) {

    /**
     * Carries UNLOCK from the negative button and BUY from the positive one; subscribers receive
     * only presses made after they subscribe.
     */
    val purchasePublisher = PublishSubject.create<Handler.PaymentValue>()
    /**
     * Created lazily on first access and reused; only the neutral handler calls dismiss
     * explicitly.
     */
    val purchaseDialog by lazy {
        MaterialDialog.Builder(mActivity)
                .title(R.string.title_purchase_dialog)
                .content(R.string.description_purchase_dialog)
                .neutralText(R.string.action_close)
                .negativeText(R.string.title_profile_unlock_button)
                .positiveText(R.string.title_profile_buy_button)
                .onNeutral { materialDialog, dialogAction -> materialDialog.dismiss() }
                .onNegative { materialDialog, dialogAction -> purchasePublisher.onNext(Handler.PaymentValue.UNLOCK)  }
                .onPositive { materialDialog, dialogAction ->  purchasePublisher.onNext(Handler.PaymentValue.BUY)  }
                .build()
    }
}
