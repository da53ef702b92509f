/*
 * Drives the vouchers screen under Robolectric against the replacement server, with a Realm store
 * that the AppState rule empties before each test. Each test sets the session state first, either
 * anonymous or signed in through signedIn. It then calls open, which syncs the event before
 * building the activity so the list has vouchers to show. Assertions compare the adapter's row ids
 * with the ids Realm holds, sorted on both sides so the list's order doesn't matter. idle drains
 * the main looper after each UI action, so work the screen posted has run before anything is read.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.app.Activity
import android.os.Looper
import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout

import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.typeInSearch
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class VouchersTest {

    @get:Rule
    val appState = AppState()

    /**
     * Both fields are set up when JUnit builds the test instance, once per test method. That
     * happens before the AppState rule runs, so this Realm instance is the same default one the
     * rule then empties.
     */
    private val server = ReplacementServer.start()
    private val realm = Realm.getDefaultInstance()

    /**
     * Robolectric's main looper is paused, so posted tasks such as adapter updates run only when
     * this drains the queue.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * syncEvent must come first, or the store holds no vouchers. setup takes the activity through
     * create, start and resume, and visible attaches its window. The closing idle lets the first
     * list load land before the caller reads rows.
     */
    private fun open(intent: android.content.Intent? = null): VouchersActivity {
        syncEvent()
        val controller = if (intent == null) Robolectric.buildActivity(VouchersActivity::class.java)
        else Robolectric.buildActivity(VouchersActivity::class.java, intent)
        return controller.setup().visible().get().also { idle() }
    }

    private fun VouchersActivity.list() = findViewById<RecyclerView>(R.id.vouchersRecyclerView)

    /**
     * Ids in adapter order. The cast holds only while the list uses VoucherItemsAdapter.
     */
    private fun VouchersActivity.rows() = (list().adapter as VoucherItemsAdapter).data.map { it.id }

    @Test
    fun theListShowsTheVouchersByCategoryAndBySearch() {
        Session.state = Session.State.Anonymous
        val screen = open()
        // Started without a filter, and no location known: both countries, so nothing is filtered.
        assertEquals(listOf(VouchersActivity.FilterContainer.Country.CZE, VouchersActivity.FilterContainer.Country.SVK), screen.mFilterContainer.countries)
        // With both countries in the filter and no category or search, every stored voucher is a
        // row.
        assertEquals(realm.where(Voucher::class.java).findAll().map { it.id }.sorted(), screen.rows().sorted())

        val tabs = screen.findViewById<TabLayout>(R.id.mVouchersTabLayout)
        tabs.getTabAt(1)!!.select()
        idle()
        // Assumes categoryTabs is indexed like the tabs, so index 1 is the category of the tab
        // just selected.
        val category = screen.categoryTabs[1]
        assertEquals(realm.where(Voucher::class.java).equalTo("categoryId", category).findAll().map { it.id }.sorted(), screen.rows().sorted())

        tabs.getTabAt(0)!!.select()
        // Back on tab 0 (no category), the search text alone narrows the list.
        screen.typeInSearch("halusky")
        // The search applies asynchronously, so this polls until voucher 5 is the only row left.
        waitFor("the search") { screen.rows() == listOf(5) }
    }

    @Test
    fun theFilterScreenNarrowsTheListToGifts() {
        Session.state = Session.State.Anonymous
        val screen = open()
        // The filter menu item starts VouchersFilterActivity for a result. Robolectric only
        // records that start, so the test builds the filter activity itself from the recorded
        // intent.
        shadowOf(screen).clickMenuItem(R.id.action_filter)
        val request = shadowOf(screen).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(VouchersFilterActivity::class.java, request.intent).setup().get()
        filter.findViewById<SwitchCompat>(R.id.mGiftSwitch).performClick()
        // Leaving by back is what sets the filter's result intent, read just below.
        filter.onBackPressed()

        // Hands the filter's result back to the vouchers screen as if the started activity had
        // finished.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        idle()
        val gifts = realm.where(Voucher::class.java).equalTo("gift", true).findAll().map { it.id }
        // Without this check, an empty gift list and an empty screen would pass the equality
        // below.
        assertTrue(gifts.isNotEmpty())
        assertEquals(gifts.sorted(), screen.rows().sorted())
    }

    @Test
    fun aSwipeMarksAFavouriteOnceAndQueuesIt() {
        // Set before signing in, because registering and logging in send AppData.resolveEventId.
        AppData.eventId = server.eventId()
        val email = signedIn(server)
        server.markPaid(email)
        // Loads the user data after markPaid, so the session is already paid when the screen opens
        // and the purchase bar stays hidden.
        UserDataManager.loadUserVouchersData(RuntimeEnvironment.getApplication())!!.blockingFirst()
        val screen = open()
        // INVISIBLE is counted as GONE: either way the bar is not shown.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.unlockWrapper).visibility.let { if (it == View.INVISIBLE) View.GONE else it })
        screen.refreshVouchers()
        idle()

        val list = screen.list()
        // ItemTouchHelper attaches to a RecyclerView as an item decoration. single() fails if the
        // screen attached none or more than one.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback sits in a private field, read by reflection so the swipe can be triggered
        // without simulating a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val row = list.findViewHolderForAdapterPosition(0)!!
        val id = screen.rows()[0]
        callback.onSwiped(row, ItemTouchHelper.RIGHT)

        // The single queue row proves one swipe makes one FAVORITE entry, holding this voucher's
        // id.
        assertEquals(true, VoucherFavouriteRepository.findById(realm, id)?.value)
        assertEquals(listOf(id), UserQueue.findAll(realm, UserQueue.Type.FAVORITE).map { it.voucherId })
    }

    @Test
    fun anonymousUsersSeeThePurchaseBarAndAMissingVoucherIsReported() {
        Session.state = Session.State.Anonymous
        // The VoucherNotFoundError extra set to true is what makes the screen open with the
        // not-found dialog.
        val screen = open(android.content.Intent(RuntimeEnvironment.getApplication(), VouchersActivity::class.java)
            .putExtra(VouchersActivity.Extras.VoucherNotFoundError.name, true))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.unlockWrapper).visibility)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertEquals(screen.getString(R.string.description_voucher_not_found), dialog.contentView!!.text.toString())
    }
}
