/*
 * Hosts a vouchers RecyclerView with a loader and an empty-list placeholder, and forwards item
 * updates and action events to VoucherItemsAdapter. Swipe gestures are attached at construction
 * only for a logged-in user whose payment state is not NOT_PAID. The two swipe handlers toggle an
 * item's favourite or visited flag and write the change through the repositories to a default
 * Realm instance. That instance is opened lazily on the first swipe. setUpVouchers ends the
 * loading state that loading starts, then shows either the list or the placeholder.
 */
package cz.raldaria.eventmobile.view.voucher

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter.UpdateType
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.adapter.voucher.toggle
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.view.custom.VoucherSwipeCallback

import io.reactivex.Observable
import io.realm.Realm

import kotlinx.android.synthetic.main.vouchers_list.view.*

class VouchersList(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    private val vouchersAdapter by lazy { VoucherItemsAdapter(context, ArrayList()) }
    // Created only when a swipe handler first uses it.
    private val realm by lazy { Realm.getDefaultInstance() }

    private val swipeHelper by lazy { ItemTouchHelper(VoucherSwipeCallback(context, {
            // Flips the item's favourite flag in place, redraws only that row, then stores the new
            // value under the item's id.
            vouchersAdapter.getItem(it.adapterPosition).apply {
                isFavourite = !isFavourite
                vouchersAdapter.notifyItemChanged(it.adapterPosition)
                VoucherFavouriteRepository.changeFavourite(realm, id, isFavourite, false)
            }
        }, {
            // Follows the same flow as the favourite handler, applied to the visited flag.
            vouchersAdapter.getItem(it.adapterPosition).apply {
                isVisited = !isVisited
                vouchersAdapter.notifyItemChanged(it.adapterPosition)
                VoucherVisitedRepository.changeVisited(realm, id, isVisited, false)
            }
        })) }

    init {
        LayoutInflater.from(context).inflate(R.layout.vouchers_list, this)
        vouchersRecyclerView.layoutManager = LinearLayoutManager(context)
        vouchersRecyclerView.adapter = vouchersAdapter

        // Swipe is attached only here, so users who fail this check get no swipe gestures unless
        // initSwipe is called later.
        if (Session.isLoggedIn && Session.getPaymentState() != PaymentState.NOT_PAID) {
            initSwipe()
        }
    }

    private fun setLoading(isLoading: Boolean) {
        loader.toggle(isLoading, false)
    }

    /**
     * Attaching the same helper again does nothing, so each swipe is handled once.
     */
    fun initSwipe() = swipeHelper.attachToRecyclerView(vouchersRecyclerView)

    fun loading() {
        setLoading(true)
    }

    // Callers subscribe here to the actions that the adapter's rows emit.
    fun provideActionPublisher(): Observable<VoucherItemsAdapter.ActionData> {
        return vouchersAdapter.actionPublisher
    }

    // For example, an empty list shows the placeholder with emptyText, while any non-empty list
    // hides it; loading is cleared in both cases.
    fun setUpVouchers(emptyText: String, vouchers: ArrayList<VoucherItemsAdapter.VoucherItem>) {
        vouchersAdapter.setUp(vouchers)

        setLoading(false)

        if (vouchers.isEmpty()) {
            placeholderView.show()
            placeholderText.text = emptyText
        } else {
            placeholderView.hide(false)
        }
    }

    fun updateItemFavourite(position: Int, isFavourite: Boolean, container: VouchersActivity.FilterContainer?) {
        this.vouchersAdapter.updateItem(
            UpdateType.Favourite,
            isFavourite,
            position,
            container
        )
    }

    // Used updates pass no filter container, unlike the favourite and visited updates.
    fun updateItemUsed(position: Int, isUsed: Boolean) {
        this.vouchersAdapter.updateItem(
            UpdateType.Used,
            isUsed,
            position,
            null
        )
    }

    fun updateItemVisited(position: Int, isVisited: Boolean, container: VouchersActivity.FilterContainer?) {
        vouchersAdapter.updateItem(UpdateType.Visited, isVisited, position, container)
    }
}
