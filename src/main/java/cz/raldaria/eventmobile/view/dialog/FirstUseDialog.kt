/*
 * Asks the user to confirm a first voucher use, with texts chosen by shop type, and reports the
 * answer as a Boolean on firstUseSubject. The built dialog carries only the button callbacks; show
 * fills in title, content and button texts for the type before displaying it.
 */
package cz.raldaria.eventmobile.view.dialog

import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.ShopType

import io.reactivex.subjects.PublishSubject

class FirstUseDialog(val mActivity: BaseActivity) {

    /**
     * Emits true for the positive button and false for the negative one; nothing is emitted if the
     * dialog is closed another way.
     */
    val firstUseSubject = PublishSubject.create<Boolean>()

    val firstUseDialog by lazy {
        MaterialDialog.Builder(mActivity)
                .onNegative { materialDialog, dialogAction -> firstUseSubject.onNext(false) }
                .onPositive { materialDialog, dialogAction -> firstUseSubject.onNext(true) }
                .build()

    }

    /**
     * Writes texts into the shared builder on each call, replacing those from any earlier call;
     * ShopType values other than ESHOP and SHOP show nothing.
     */
    fun show(type: ShopType) {
        when (type) {
            ShopType.ESHOP -> {
                firstUseDialog.builder.title(R.string.title_use_voucher_eshop_confirm)
                firstUseDialog.builder.content(R.string.description_use_voucher_eshop_confirm)
                firstUseDialog.builder.negativeText(R.string.action_use_voucher_eshop_confirm_negative)
                firstUseDialog.builder.positiveText(R.string.action_use_voucher_eshop_confirm_positive)

                firstUseDialog.builder.show()
            }
            ShopType.SHOP -> {
                firstUseDialog.builder.title(R.string.title_use_voucher_shop_confirm)
                firstUseDialog.builder.content(R.string.description_use_voucher_shop_confirm)
                firstUseDialog.builder.negativeText(R.string.action_use_voucher_shop_confirm_negative)
                firstUseDialog.builder.positiveText(R.string.action_use_voucher_shop_confirm_positive)

                firstUseDialog.builder.show()
            }
            else -> {}
        }
    }
}
