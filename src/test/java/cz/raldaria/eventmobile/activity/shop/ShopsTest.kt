/*
 * Robolectric tests cover the shop lists and the shop detail screen. In every test the @Before
 * method syncs an event from a replacement server for an anonymous session. Lists are read through
 * their ShopsAdapter and compared with Shop records in the default Realm. locatedInPrague grants
 * fine location and sets a device position, so distances and travel times can be computed. The
 * finds extension types a query and waits until the list holds exactly the expected ids. Other
 * tests check the detail's hours, travel times, single map pin, location request, navigation error
 * and its link to the provider's other shops, plus lists opened with an unknown provider or
 * voucher id.
 */
package cz.raldaria.eventmobile.activity.shop

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng

import cz.raldaria.eventmobile.activity.voucher.VoucherShopsActivity
import cz.raldaria.eventmobile.adapter.shop.ShopsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.deviceAt
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.typeInSearch
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import stubmaps.ReplacementMap
import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class ShopsTest {

    @get:Rule
    val appState = AppState()

    /**
     * The application context is used to build intents and to look up strings for the assertions.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This Realm instance is shared by the whole test and read after syncEvent to learn which
     * shops the screens should show.
     */
    private val realm = Realm.getDefaultInstance()

    @Before
    fun event() {
        ReplacementServer.start()
        Session.state = Session.State.Anonymous
        syncEvent()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun locatedInPrague() {
        // Only fine location is granted; the detail test later sees the current-location button
        // still ask for coarse location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(50.0875, 14.4213)
    }

    @Test
    fun theShopsListSortsByDistanceOrByName() {
        locatedInPrague()
        val screen = Robolectric.buildActivity(ShopsActivity::class.java).setup().visible().get()
        idle()
        val adapter = screen.findViewById<RecyclerView>(R.id.mShopsRecyclerView).adapter as ShopsAdapter
        // The helper re-reads the adapter on every call, so after the filter click it returns the
        // new order.
        fun names() = (0 until adapter.itemCount).map { adapter.getItem(it)!!.name!! }
        // Without a search, the list holds every stored shop.
        assertEquals(realm.where(Shop::class.java).findAll().size, adapter.itemCount)
        // Distances arrive after the list is filled, so the order is checked only once every item
        // has one.
        waitFor("the distances from here") { (0 until adapter.itemCount).all { adapter.getItem(it)!!.distance != null } }
        val distances = (0 until adapter.itemCount).map { adapter.getItem(it)!!.distance!! }
        // Ascending distance puts the nearest shop first.
        assertEquals(distances.sorted(), distances)
        assertEquals("Kavárna Tři zrnka – Malá Strana", names().first())

        shadowOf(screen).clickMenuItem(R.id.action_filter)
        idle()
        // The filter action switches to name order. The expected order uses a root-locale
        // Collator, so accented names sort next to their base letters rather than by character
        // code.
        assertEquals(names().sortedWith(java.text.Collator.getInstance(java.util.Locale.ROOT)), names())
    }

    @Test
    fun theShopDetailShowsItsHoursAndTravelTimes() {
        locatedInPrague()
        // The first branch office that has opening hours is chosen, so the hours layout has rows
        // to count.
        val shop = realm.where(Shop::class.java).equalTo("type", "branchoffice").findAll().first { it.openingHours!!.isNotEmpty() }

        val screen = Robolectric.buildActivity(ShopDetailActivity::class.java, ShopDetailActivity.startingIntent(context, shop.id)).setup().visible().get()
        idle()
        assertEquals(shop.name, screen.findViewById<TextView>(R.id.mShopNameTextView).text.toString())
        // Each opening-hours entry becomes exactly one child view.
        assertEquals(shop.openingHours!!.size, screen.findViewById<LinearLayout>(R.id.mShopOpeningHours).childCount)

        val walking = screen.findViewById<TextView>(R.id.shop_walk_time_text)
        // Travel times load asynchronously; once the walking time shows, the distances block must
        // be visible.
        waitFor("the travel times") { walking.text.isNotEmpty() }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mShopDistances).visibility)

        val map = ReplacementMap(screen.findViewById(R.id.map))
        screen.onMapReady(map.googleMap)
        idle()
        // single() fails if more than one marker exists, because the detail places only this
        // shop's pin and centres the camera on it.
        val pin = map.markers().single()
        assertEquals(shop.position, pin.position)
        assertEquals(R.mipmap.icon_shop, map.icon(pin))
        assertEquals(shop.position, map.camera().target)

        // The current-location button asks for coarse location only. The test grants it and
        // replays the grant through onRequestPermissionsResult with the same request code, after
        // which the location layer is on and the camera moves to the device.
        screen.findViewById<View>(R.id.mCurrentLocationFab).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(true, map.setting("MyLocationEnabled"))
        assertEquals(LatLng(50.0875, 14.4213), map.camera().target)

        screen.findViewById<View>(R.id.mNavigationFab).performClick()
        // Nothing in this environment handles the navigation intent, so the screen shows an alert
        // carrying error_cannot_open_navigation.
        assertEquals(context.getString(R.string.error_cannot_open_navigation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * Works on ShopsActivity and its subclasses. It types the text into the search, then waits
     * until the ids in the adapter, skipping positions where getItem returns null, sorted, equal
     * ids as given. Callers must therefore pass ids in ascending order.
     */
    private fun ShopsActivity.finds(text: String, vararg ids: Int) {
        typeInSearch(text)
        val adapter = findViewById<RecyclerView>(R.id.mShopsRecyclerView).adapter as ShopsAdapter
        waitFor("the shops for $text") { (0 until adapter.itemCount).mapNotNull { adapter.getItem(it)?.id }.sorted() == ids.toList() }
    }

    @Test
    fun everyShopsListFindsShopsByNameOrCityInAnyCaseWithOrWithoutAccents() {
        // Each list matches regardless of case and accents: "malá strana" in the full list,
        // "letna" in provider 1's list and "Vinohrady" in voucher 1's list.
        Robolectric.buildActivity(ShopsActivity::class.java).setup().visible().get().finds("malá strana", 3)
        Robolectric.buildActivity(ProviderShopsActivity::class.java, Intent(context, ProviderShopsActivity::class.java)
            .putExtra(ShopsActivity.Extras.ProviderId.name, 1)).setup().visible().get().finds("letna", 1)
        Robolectric.buildActivity(VoucherShopsActivity::class.java, Intent(context, VoucherShopsActivity::class.java)
            .putExtra(ShopsActivity.Extras.VoucherId.name, 1)).setup().visible().get().finds("Vinohrady", 2)
    }

    @Test
    fun aShopLeadsToTheOtherShopsOfItsProvider() {
        // The chosen branch office's provider must return SHOP-type shops for this shop's id, so
        // the moreShops link has a list to open.
        val shop = realm.where(Shop::class.java).equalTo("type", "branchoffice").findAll()
            .first { it.provider!!.findShopsByType(ShopType.SHOP, it.id).isNotEmpty() }
        val screen = Robolectric.buildActivity(ShopDetailActivity::class.java, ShopDetailActivity.startingIntent(context, shop.id)).setup().visible().get()
        idle()
        screen.findViewById<View>(R.id.moreShops).performClick()
        val next = shadowOf(screen).nextStartedActivity
        // The started intent is captured rather than run, and the next step builds the list from
        // that same intent.
        assertEquals(ProviderShopsActivity::class.java.name, next.component!!.className)

        val list = Robolectric.buildActivity(ProviderShopsActivity::class.java, next).setup().visible().get()
        idle()
        val adapter = list.findViewById<RecyclerView>(R.id.mShopsRecyclerView).adapter as ShopsAdapter
        // The list must hold exactly the provider's SHOP-type shops. Ids are compared sorted,
        // because order is not under test here.
        assertEquals(shop.provider!!.findShopsByType(ShopType.SHOP).map { it.id }.sorted(),
            (0 until adapter.itemCount).map { adapter.getItem(it)!!.id }.sorted())
    }

    @Test
    fun aShopsListWithoutItsProviderOrVoucherSaysSoAndCloses() {
        // A shop without a provider hands on -1; a voucher that is no longer stored, its old id.
        val provider = Robolectric.buildActivity(ProviderShopsActivity::class.java, Intent(context, ProviderShopsActivity::class.java)
            .putExtra(ShopsActivity.Extras.ProviderId.name, -1)).setup().get()
        // The unknown id is detected during setup: the screen finishes at once and shows the toast
        // checked next.
        assertTrue(provider.isFinishing)
        assertEquals("Provider was not found", ShadowToast.getTextOfLatestToast())
        val voucher = Robolectric.buildActivity(VoucherShopsActivity::class.java, Intent(context, VoucherShopsActivity::class.java)
            .putExtra(ShopsActivity.Extras.VoucherId.name, 999)).setup().get()
        assertTrue(voucher.isFinishing)
        assertEquals("Voucher was not found", ShadowToast.getTextOfLatestToast())
    }
}
