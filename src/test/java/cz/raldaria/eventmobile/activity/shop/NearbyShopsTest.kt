/*
 * Robolectric tests cover the nearby-shops map screen, using a replacement server and a
 * replacement map that records markers, icons, the camera and map settings. screenWithMap builds
 * the activity, idles the main looper, wraps the map view and passes its googleMap to onMapReady,
 * so the marker code runs on the stub. The tests wait until markers load, tap them, and then check
 * which fragment fills the bottom sheet and which state number the sheet's behaviour reports.
 * dragUp moves the sheet with raw touch events. A paid, located user gets the location layer and a
 * camera on their position; a session that is neither signed in nor paid gets a dialog on tap.
 */
package cz.raldaria.eventmobile.activity.shop

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.model.LatLng

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.fragment.shop.NearbyShopDetailFragment
import cz.raldaria.eventmobile.fragment.shop.NearbyShoppingCentreFragment
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.deviceAt
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.syncEvent
import cz.raldaria.eventmobile.test.waitFor
import cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet.BottomSheetBehaviorGoogleMapsLike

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

import stubmaps.ReplacementMap
import stubserver.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class NearbyShopsTest {

    @get:Rule
    val appState = AppState()

    /**
     * Builds the screen and attaches the stub map; the order matters, because the map view must
     * exist, after idling, before it can be wrapped and handed to onMapReady.
     */
    private fun screenWithMap(): Pair<NearbyShopsActivity, ReplacementMap> {
        val screen = Robolectric.buildActivity(NearbyShopsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The wrapped view's googleMap is what the activity receives, as if the real map had
        // finished loading.
        val map = ReplacementMap(screen.findViewById(R.id.mNearbyShopsMap))
        screen.onMapReady(map.googleMap)
        return screen to map
    }

    // A finger on the sheet's top edge that goes up to the top of the screen.
    private fun dragUp(screen: NearbyShopsActivity) {
        val coordinator = screen.findViewById<ViewGroup>(R.id.coordinator_layout)
        // The gesture starts 10 px inside the sheet's top edge, moves 40 px up, jumps to y = 5 and
        // lifts there; all four events use x = 100 and one timestamp.
        val from = screen.findViewById<View>(R.id.bottom_sheet).top + 10f
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to from - 40, MotionEvent.ACTION_MOVE to 5f, MotionEvent.ACTION_UP to 5f)
            .forEach { (action, y) -> coordinator.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
        // A manual pre-draw lets listeners that track the sheet's position run, which the app-bar
        // visibility checks after dragUp depend on.
        coordinator.viewTreeObserver.dispatchOnPreDraw()
    }

    @Test
    fun theMapShowsShopsWithVouchersAndASelectedShopInTheSheet() {
        val server = ReplacementServer.start()
        // A paid, signed-in user whose vouchers are loaded before the map opens is the case where
        // taps open shop details instead of a dialog.
        server.markPaid(signedIn(server))
        syncEvent()
        UserDataManager.loadUserVouchersData(RuntimeEnvironment.getApplication())!!.blockingFirst()
        // With location granted and a device position set, the map turns on MyLocationEnabled and
        // centres on exactly those coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        deviceAt(50.0875, 14.4213)
        val (screen, map) = screenWithMap()
        assertEquals(true, map.setting("MyLocationEnabled"))
        assertEquals(LatLng(50.0875, 14.4213), map.camera().target)

        // Five markers are expected once loading settles; in the cluster test one of the five has
        // no title.
        waitFor("the markers") { map.markers().size == 5 }
        val shop = map.markers().first { it.title == "Kavárna Tři zrnka – Malá Strana" }
        // Shops and shopping centres are told apart by their marker icons.
        assertEquals(R.mipmap.icon_shop, map.icon(shop))
        assertEquals(R.mipmap.icon_center, map.icon(map.markers().first { it.title == "Pasáž Letná" }))

        map.tap(shop)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = BottomSheetBehaviorGoogleMapsLike.from(screen.findViewById<View>(R.id.bottom_sheet))
        // The sheet states are the behaviour's own numbers; this test pins the sequence 5 after a
        // shop tap, 3 after a header tap, 4 after dragging up, 5 after the toolbar's up button and
        // 6 after back.
        assertEquals(5, sheet.state)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.content_nearby_shops) is NearbyShopDetailFragment)
        assertEquals(shop.title, screen.findViewById<TextView>(R.id.mNearbyShopName).text.toString())
        screen.findViewById<View>(R.id.mNearbyShopHeader).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, sheet.state)
        // The merged app bar stays invisible until the sheet is dragged fully up; it then shows
        // the shop's name as the toolbar title.
        val mergedBar = screen.findViewById<ViewGroup>(R.id.merged_appbarlayout)
        assertEquals(View.INVISIBLE, mergedBar.visibility)
        dragUp(screen)
        assertEquals(4, sheet.state)
        assertEquals(View.VISIBLE, mergedBar.visibility)
        val toolbar = mergedBar.getChildAt(0) as Toolbar
        assertEquals(shop.title, toolbar.title)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, sheet.state)
        // The navigate button starts an intent whose data is "google.navigation:q=" followed by
        // the shop's latitude and longitude.
        screen.findViewById<View>(R.id.mNavigateFab).performClick()
        assertEquals("google.navigation:q=${shop.position.latitude},${shop.position.longitude}", shadowOf(screen).nextStartedActivity.dataString)

        // Tapping a shopping-centre marker swaps the sheet's content for the centre fragment while
        // the sheet stays at state 5.
        map.tap(map.markers().first { it.title == "Pasáž Letná" })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.content_nearby_shops) is NearbyShoppingCentreFragment)
        assertEquals(5, sheet.state)
        // Back moves the sheet from 5 to 6 instead of closing the screen.
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, sheet.state)
    }

    @Test
    fun aClusterTapZoomsUntilItsShopsShowApart() {
        ReplacementServer.start()
        syncEvent()
        val (_, map) = screenWithMap()
        waitFor("the markers") { map.markers().size == 5 }
        // A marker with no title is a cluster.
        val cluster = map.markers().first { it.title == null }
        val zoom = map.camera().zoom

        map.tap(cluster)
        // After the tap the camera zooms in until there are 7 markers, all titled, and the zoom
        // level must end above where it started.
        waitFor("the shops of the clusters") { map.markers().size == 7 && map.markers().all { it.title != null } }
        assertTrue(map.camera().zoom > zoom)
    }

    @Test
    fun aLockedSessionGetsThePurchaseDialogOnATap() {
        ReplacementServer.start()
        syncEvent()
        val (screen, map) = screenWithMap()
        waitFor("the markers") { map.markers().size == 5 }
        // Without permission or a device position, MyLocationEnabled is never set and the camera
        // opens on a fixed default target.
        assertEquals(null, map.setting("MyLocationEnabled"))
        assertEquals(LatLng(50.08804, 14.42076), map.camera().target)

        map.tap(map.markers().first { it.title == "Pasáž Letná" })
        shadowOf(Looper.getMainLooper()).idle()
        // The tap opens a dialog instead of the detail, and the sheet stays at state 6.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(6, BottomSheetBehaviorGoogleMapsLike.from(screen.findViewById<View>(R.id.bottom_sheet)).state)
    }
}
