/*
 * Reacts to events on the vouchers list screen: tab changes, drawer opening, location and
 * payment-state changes, row taps and purchase-bar clicks. Each listener holds the
 * VouchersActivity it changes and calls its members directly. Most events update some state and
 * then call refreshVouchers, so the list is rebuilt from the updated state. The purchase-bar
 * clicks go through DrawerActivity's purchase dialog publisher, which picks the next screen.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout

import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.adapter.voucher.hideKeyboard
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.preferences.AppData

import io.reactivex.functions.Consumer

// What the vouchers list screen does on its events.

object VoucherNotFoundDialogCallback : MaterialDialog.SingleButtonCallback {
    /**
     * The dialog is dismissed whichever button was pressed.
     */
    override fun onClick(dialog: MaterialDialog, which: DialogAction) = dialog.dismiss()
}

/**
 * A selected tab shows its category.
 */
class SetUpTabsListener(private val activity: VouchersActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // The tab position is used as an index into categoryTabs, so that list must be in the same
        // order as the tabs.
        activity.currentCategory = activity.categoryTabs[tab.position]
        activity.refreshVouchers()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}

/**
 * An opening drawer takes the keyboard away.
 */
class DrawerStateSubscriber(private val activity: VouchersActivity) : Consumer<Boolean> {
    override fun accept(opening: Boolean) {
        // Only an opening drawer hides the keyboard; a false value does nothing.
        if (opening) activity.window.decorView.hideKeyboard(activity)
    }
}

/**
 * A new location filters the list to its country.
 */
class LocationSubscriber(private val activity: VouchersActivity) : Consumer<Boolean> {
    override fun accept(changed: Boolean) {
        // When no location can be determined, the filter is left unchanged, but the icon and the
        // list are still refreshed.
        AppData.determineLocation()?.let { activity.mFilterContainer.setExclusiveCountry(it) }
        activity.updateFilterIcon()
        activity.refreshVouchers()
    }
}

/**
 * A new payment state changes the purchase bar and what the rows show.
 */
class PaymentStateSubscriber(private val activity: VouchersActivity) : Consumer<PaymentState> {
    override fun accept(state: PaymentState) {
        // The new state's value is not read: the purchase bar and the rows are simply rebuilt.
        activity.setupUnlock()
        activity.refreshVouchers()
    }
}

/**
 * A tapped row opens the voucher.
 */
class VoucherActionSubscriber(private val activity: VouchersActivity) : Consumer<VoucherItemsAdapter.ActionData> {
    override fun accept(action: VoucherItemsAdapter.ActionData) {
        activity.startActivity(VoucherDetailActivity.startingIntent(activity, action.data))
    }
}

/**
 * The purchase bar: 0 buys the vouchers, 1 unlocks them with the magazine.
 */
class VoucherButtonClickListener(private val id: Int, private val activity: VouchersActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Id 0 sends BUY, and any other id sends UNLOCK.
        activity.getPurchaseDialog().purchasePublisher.onNext(if (id == 0) Handler.PaymentValue.BUY else Handler.PaymentValue.UNLOCK)
    }
}
