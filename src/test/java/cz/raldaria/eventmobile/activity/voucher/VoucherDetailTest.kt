/*
 * Robolectric tests cover a voucher's detail screen and the code screen, against a replacement
 * server started for each test instance. open syncs the event before building the detail, while
 * show only builds it. A test that syncs or edits Realm first can therefore call show to open on
 * that state. Both idle the main looper before returning. The tests follow favourites and the
 * voucher's shop list, a partner banner written later, the login prompt for anonymous users, paid
 * and used labels, the use flow from countdown dialog to code screen and disabler, and the code
 * screen's countdown across recreation.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import cz.raldaria.eventmobile.activity.settings.SettingsAuthActivity
import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.model.VoucherDisabler
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoucherDetailTest {

    @get:Rule
    val appState = AppState()

    /**
     * JUnit makes a new instance for each test, so this initializer starts a fresh server per
     * test, before the rule is applied.
     */
    private val server = ReplacementServer.start()
    private val realm = Realm.getDefaultInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(id: Int): VoucherDetailActivity {
        syncEvent()
        return show(id)
    }

    /**
     * Idling after visible() runs the screen's posted work before the caller reads any view.
     */
    private fun show(id: Int) = Robolectric.buildActivity(VoucherDetailActivity::class.java,
        VoucherDetailActivity.startingIntent(RuntimeEnvironment.getApplication(), id)).setup().visible().get().also { idle() }

    @Test
    fun theDetailShowsTheVoucherAndKeepsItsFavouriteAndShops() {
        Session.state = Session.State.Anonymous
        val screen = open(1)
        assertEquals("Croissant ke kávě zdarma", screen.findViewById<TextView>(R.id.mVoucherName).text.toString())

        screen.findViewById<View>(R.id.mAddFavouriteVoucherButton).performClick()
        // The favourite tap writes straight to Realm, and the repository reads it back as true.
        assertEquals(true, VoucherFavouriteRepository.findById(realm, 1)?.value)

        screen.findViewById<View>(R.id.mVoucherMoreShopsButton).performClick()
        val shops = shadowOf(screen).nextStartedActivity
        assertEquals(VoucherShopsActivity::class.java.name, shops.component!!.className)
        // A default of -1 makes the check fail if the VoucherId extra is missing.
        assertEquals(1, shops.getIntExtra(ShopsActivity.Extras.VoucherId.name, -1))

        val list = Robolectric.buildActivity(VoucherShopsActivity::class.java, shops).setup().visible().get()
        idle()
        // The list shows only the voucher's branch offices, not its other linked shops.
        val voucherShops = realm.where(Voucher::class.java).equalTo("id", 1).findFirst()!!.shopObjects.filter { it.type == "branchoffice" }
        assertEquals(voucherShops.size, list.findViewById<RecyclerView>(R.id.mShopsRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun thePartnersOfferShowsWhenItsBannerArrives() {
        Session.state = Session.State.Anonymous
        syncEvent()
        val banners = realm.where(PartnerBanner::class.java).equalTo("id", 3).findAll()
        // copyFromRealm gives an unmanaged copy that outlives the delete, so the same banner can
        // be written back later.
        val banner = realm.copyFromRealm(banners).single()
        realm.executeTransaction { banners.deleteAllFromRealm() }
        val screen = show(5)
        val sale = screen.findViewById<View>(R.id.voucherAdditionalSale)
        assertNotEquals(View.VISIBLE, sale.visibility)

        realm.executeTransaction { it.copyToRealmOrUpdate(banner) }
        // After the banner is written back, the test sends true on AppData.locationPublisher and
        // idles; that is the sequence it relies on to make the offer appear.
        AppData.locationPublisher.onNext(true)
        idle()
        assertEquals(View.VISIBLE, sale.visibility)
    }

    @Test
    fun anAnonymousUserIsAskedToLogInToUseAFreeVoucherOrOneForLoggedInUsers() {
        Session.state = Session.State.Anonymous
        // open(1) syncs once, and show(2) opens on that same sync; for both vouchers the use
        // button sends an anonymous user to the sign-in screen.
        for (screen in listOf(open(1), show(2))) {
            screen.findViewById<View>(R.id.mUseVoucherButton).performClick()
            assertEquals(SettingsAuthActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aPaidVoucherCanBeUsedUntilItIsUsed() {
        AppData.eventId = server.eventId()
        server.markPaid(signedIn(server))
        // Loading the user's vouchers blocks until they arrive, so the payment state is already
        // PAID when the detail opens.
        UserDataManager.loadUserVouchersData(RuntimeEnvironment.getApplication())!!.blockingFirst()
        assertEquals(PaymentState.PAID, Session.getPaymentState())
        fun useText(screen: VoucherDetailActivity) = screen.findViewById<TextView>(R.id.mVoucherUseText).text.toString()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_use_coupon), useText(open(3)))

        // Marking voucher 3 used in Realm and building a new screen switches the label from the
        // use text to the used text.
        VoucherUseRepository.changeUse(realm, 3, true)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_used_coupon), useText(show(3)))
    }

    @Test
    fun usingAVoucherShowsItsCodeAndThenDisablesIt() {
        AppData.eventId = server.eventId()
        signedIn(server)
        val screen = open(1)
        screen.findViewById<View>(R.id.mUseVoucherButton).performClick()
        idle()
        // Four seconds of looper time pass before the countdown button is read; its text then
        // equals the plain use label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The use dialog is found as the first fragment with a view or of bottom-sheet type, then
        // cast to DialogFragment to reach its dialog's views.
        val use = screen.supportFragmentManager.fragments.first { it.view != null || it is com.google.android.material.bottomsheet.BottomSheetDialogFragment }
        val button = (use as androidx.fragment.app.DialogFragment).dialog!!.findViewById<Button>(R.id.mUseVoucherCountdownButton)
        assertEquals(screen.getString(R.string.action_use_coupon), button.text.toString())
        button.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

        var code: android.content.Intent? = null
        // Confirming leads to the code screen being started for result only after some delay, so
        // the loop keeps polling until the intent appears and captures it.
        waitFor("the code screen") { code = shadowOf(screen).nextStartedActivityForResult?.intent; code != null }
        assertEquals(UseVoucherActivity::class.java.name, code!!.component!!.className)
        assertTrue(code!!.getStringExtra(UseVoucherActivity.Extras.VoucherCodeData.name)!!.isNotEmpty())

        // Returning RESULT_OK from the code screen marks the voucher used, changes the label and
        // starts VoucherDisabler.
        shadowOf(screen).receiveResult(code, Activity.RESULT_OK, null)
        assertTrue(VoucherDisabler.isRunning)
        assertEquals(screen.getString(R.string.action_used_coupon), screen.findViewById<TextView>(R.id.mVoucherUseText).text.toString())
        // Another voucher's detail, opened and left meanwhile, leaves this voucher's disabler be.
        Robolectric.buildActivity(VoucherDetailActivity::class.java, VoucherDetailActivity.startingIntent(screen, 2)).setup().destroy()
        // Destroying voucher 2's detail leaves it with no stored use value at all.
        assertEquals(null, VoucherUseRepository.findById(realm, 2)?.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Once the further 6 s of looper time pass, the disabler has changed voucher 1's stored
        // use value from true to false.
        assertEquals(false, VoucherUseRepository.findById(realm, 1)?.value)
    }

    @Test
    fun theCodesCountdownGoesOnWhenTheScreenIsRecreated() {
        syncEvent()
        // The controller is kept instead of the activity, so that after recreate, get() returns
        // the new screen.
        val code = Robolectric.buildActivity(UseVoucherActivity::class.java,
            UseVoucherActivity.startingIntent(RuntimeEnvironment.getApplication(), 1, 60, 0, "1234")).setup().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        code.recreate()
        // The new screen starts its countdown after its header's animation, from the time left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        // The new screen's countdown must read 00:54, showing that it carried on from the time
        // left instead of restarting.
        assertEquals("00:54", code.get().findViewById<TextView>(R.id.mUseVoucherLockCountdown).text.toString())
    }
}
