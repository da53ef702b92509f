/*
 * Shows a rate prompt and reports a chosen rating as true on ratePublisher.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject

class RateDialog(val mActivity: BaseActivity) {

    /**
     * Only ever emits true, from the rate button; closing emits nothing.
     */
    val ratePublisher = PublishSubject.create<Boolean>()
    /**
     * Both handlers dismiss the dialog themselves, the rate one after emitting, and the dialog is
     * built once on first use.
     */
    val rateDialog by lazy {
        MaterialDialog.Builder(mActivity)
                .title(R.string.title_rate)
                .content(R.string.description_rate)
                .negativeText(R.string.action_close)
                .positiveText(R.string.action_rate)
                .onNegative { materialDialog, dialogAction -> materialDialog.dismiss() }
                .onPositive { materialDialog, dialogAction ->  ratePublisher.onNext(true) ; materialDialog.dismiss() }
                .build()
    }
}
