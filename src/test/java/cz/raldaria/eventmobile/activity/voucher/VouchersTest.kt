package cz.raldaria.eventmobile.activity.voucher

import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.syncEvent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class VouchersTest {

    @get:Rule
    val appState = AppState()

    init {
        ReplacementServer.start()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theListShowsTheEventsVouchersByCategory() {
        Session.state = Session.State.Anonymous
        syncEvent()
        val screen = Robolectric.buildActivity(VouchersActivity::class.java).setup().visible().get()
        idle()
        val list = screen.findViewById<View>(R.id.vouchersList).findViewById<RecyclerView>(R.id.vouchersRecyclerView)
        val adapter = list.adapter as VoucherItemsAdapter
        println("ROWS " + adapter.data.map { it.title })
        assertTrue(adapter.itemCount > 0)
        val tabs = screen.findViewById<TabLayout>(R.id.mVouchersTabLayout)
        println("TABS " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    }
}
