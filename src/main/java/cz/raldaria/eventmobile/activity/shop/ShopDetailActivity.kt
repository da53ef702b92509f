/*
 * Shows the detail screen of one shop, read from Realm by an id taken from the saved state or from
 * the launch extras; the activity finishes at once when no such shop exists. onCreate fills every
 * view: a map area sized from the screen width, a collapsing app bar that fades the buttons and
 * swaps the title, the address, the weekly opening hours, travel times merged with today's hours,
 * and up to three nearby shops of the same provider. The map arrives later through getMapAsync and
 * onMapReady, which stores it in mMap. The location button only acts once mMap is set, and
 * onRequestPermissionsResult finishes that flow by moving the camera.
 */
package cz.raldaria.eventmobile.activity.shop

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.adapter.shop.VoucherShopsAdapter
import cz.raldaria.eventmobile.adapter.voucher.fadeIn
import cz.raldaria.eventmobile.adapter.voucher.fadeOut
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.isCallable
import cz.raldaria.eventmobile.adapter.voucher.isDarkModeOn
import cz.raldaria.eventmobile.adapter.voucher.permissions
import cz.raldaria.eventmobile.adapter.voucher.permissionsGranted
import cz.raldaria.eventmobile.adapter.voucher.setNightMode
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.common.enum_.Day
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.common.enum_.SortType
import cz.raldaria.eventmobile.common.map.MarkerItem
import cz.raldaria.eventmobile.extension.PermissionRequest
import cz.raldaria.eventmobile.fragment.TouchableMapFragment
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.view.custom.GoogleDistancesView
import cz.raldaria.eventmobile.view.custom.NotScrollableLayoutManager

import io.reactivex.disposables.Disposable
import io.realm.RealmObject

import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class ShopDetailActivity : DrawerActivity(R.layout.activity_shop_detail), OnMapReadyCallback {
    /**
     * Holds -1 until the first offset callback, which stores the app bar's total scroll range here
     * so it is read only once.
     */
    private var appBarScrollRange: Int = -1
    /**
     * Records whether the real title is showing, so the blank title is restored only once when the
     * bar leaves the fully collapsed state, not on every scroll frame.
     */
    private var isAppBarTitleShown = false

    /**
     * Assigned in onCreate before any view is filled; if the lookup fails, onCreate returns early
     * and never assigns it.
     */
    private lateinit var mShop: Shop

    /**
     * Stays null until onMapReady runs, and it never runs when Play Services are unavailable; the
     * current-location button checks this before acting.
     */
    private var mMap: GoogleMap? = null
    private var mMarker: MarkerItem? = null

    /**
     * Travel-time loading, kept so onDestroy can dispose it.
     */
    private var timesSubscription: Disposable? = null

    private var mNearestShopsAdapter: VoucherShopsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives -1, which matches no shop, so the lookup below returns null and
        // the activity finishes.
        val shopIdExtra = intent.extras?.getInt(Extras.ShopId.name) ?: -1
        // The saved id wins only when it is nonzero, because getInt returns 0 for an absent key;
        // for example, saved 12 and extra 5 gives 12, while nothing saved and extra 5 gives 5.
        val shopId = if (savedInstanceState != null && savedInstanceState.getInt(Extras.ShopId.name, 0) != 0)
            savedInstanceState.getInt(Extras.ShopId.name) else shopIdExtra

        // findFirst returns null when no Shop has this id, which sends control to finish() below.
        val shop = realm.where(Shop::class.java).equalTo("id", shopId).findFirst()
        if (shop != null) {
            mShop = shop
        } else {
            finish()
            return
        }

        val mapWrapper = findViewById<FrameLayout>(R.id.mMapWrapper)
        val mapWrapperParams = mapWrapper.layoutParams
        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // The map area is 60% as tall as the screen is wide, so on a screen 1080 px wide it gets
        // 648 px.
        mapWrapperParams.height = (metrics.widthPixels * 0.6f).toInt()

        // Retrieve and cache the system's default "short" animation time.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.mCollapsingToolbarLayout)
        // Starts with a one-space title, so no text shows while the bar is expanded; the offset
        // listener swaps in the real title only when fully collapsed.
        collapsingToolbarLayout.title = " "
        val appBar = findViewById<AppBarLayout>(R.id.mAppBar)

        appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset is 0 when the bar is expanded and grows more negative as it
                // scrolls away, so the buttons fade out once more than a quarter of the bar is
                // gone; with a height of 800 and an offset of -250, 200 < 250 hides them.
                if (appBarLayout.height / 4 < -verticalOffset) { // Hide
                    (findViewById<FloatingActionButton>(R.id.mNavigationFab)).fadeOut(shortAnimTime)
                    (findViewById<FloatingActionButton>(R.id.mCurrentLocationFab)).fadeOut(shortAnimTime)
                } else { // Show
                    (findViewById<FloatingActionButton>(R.id.mNavigationFab)).fadeIn(shortAnimTime)
                    (findViewById<FloatingActionButton>(R.id.mCurrentLocationFab)).fadeIn(shortAnimTime)
                }

                if (appBarScrollRange == -1) {
                    appBarScrollRange = appBarLayout.totalScrollRange
                }

                // Full collapse is the point where the offset equals minus the scroll range; with
                // a range of 600 and an offset of -600 the sum is 0 and the real title shows.
                if (appBarScrollRange + verticalOffset == 0) {
                    val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.mCollapsingToolbarLayout)
                    collapsingToolbarLayout.title = getString(R.string.title_activity_branch_office_detail)
                    isAppBarTitleShown = true
                } else if (isAppBarTitleShown) {
                    val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.mCollapsingToolbarLayout)
                    collapsingToolbarLayout.title = " "
                    isAppBarTitleShown = false
                }
            }
        })

        // The map is only requested when Play Services report SUCCESS; otherwise the error dialog
        // shows, onMapReady never runs and mMap stays null.
        val status = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(applicationContext, GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        if (status == ConnectionResult.SUCCESS) {
            MapsInitializer.initialize(applicationContext)
            (supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment).getMapAsync(this)
        } else {
            GooglePlayServicesUtil.showErrorDialogFragment(status, this, status)
        }

        findViewById<TextView>(R.id.mShopNameTextView).text = mShop.name
        // Without a shopping centre its line is hidden instead of left empty.
        mShop.shoppingCentre.let {
            if (it == null) {
                findViewById<TextView>(R.id.mShopCentreTextView).hide()
            } else {
                findViewById<TextView>(R.id.mShopCentreTextView).text = mShop.shoppingCentre?.name ?: ""
            }
        }
        // Joins street and city with ", " and adds the zip only when present, so "Main 1", "Brno"
        // and zip "60200" give "Main 1, Brno, 60200".
        findViewById<TextView>(R.id.mShopAddressTextView).text = "${mShop.street ?: ""}, ${mShop.city ?: ""}" + if (mShop.zip != null) ", ${mShop.zip}" else ""

        // Load travel times and today's opening state
        mShop.position?.let { position ->
            timesSubscription = findViewById<GoogleDistancesView>(R.id.mShopDistancesView).loadTimes(position, { timeMinutes ->
                val dayOfWeek = DateTime.now().dayOfWeek
                // Joda's dayOfWeek runs from 1 (Monday) to 7 (Sunday); first throws if no Day has
                // that positionInWeek.
                val today = Day.values().first { it.positionInWeek == dayOfWeek }
                // Today's entry is matched by Day code, ignoring case; the !! throws if the shop
                // has no opening-hours list at all.
                val todaysTime = mShop.openingHours!!.find { it.day.equals(today.code, ignoreCase = true) }

                Log.e("SHOPDETAIL", "today: $todaysTime")
                Log.e("SHOPDETAIL", "fastestTime: $timeMinutes")

                if (todaysTime != null) {
                    // A missing travel time is passed as 0 minutes; getHoursInformation supplies
                    // both the colour and the message string resource shown below.
                    val timeInfo = todaysTime.getHoursInformation(timeMinutes?.toInt() ?: 0)

                    findViewById<ImageView>(R.id.mShopOpenedIcon).setColorFilter(ContextCompat.getColor(applicationContext, timeInfo.color))
                    findViewById<TextView>(R.id.mShopOpenedText).text = getString(timeInfo.userMessage)
                    findViewById<TextView>(R.id.mShopOpenedText).setTextColor(resources.getColor(timeInfo.color))

                    findViewById<ImageView>(R.id.mShopOpenedIcon).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mShopOpenedText).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.mShopDistances).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.mShopOpenedIcon).hide()
                    findViewById<TextView>(R.id.mShopOpenedText).hide()

                    if (timeMinutes == null) {
                        findViewById<LinearLayout>(R.id.mShopDistances).hide()
                    } else {
                        findViewById<LinearLayout>(R.id.mShopDistances).visibility = View.VISIBLE
                    }
                }
            })
        }

        // An empty list hides the whole opening-hours section, so no header appears without rows.
        if (mShop.openingHours!!.isEmpty()) {
            findViewById<LinearLayout>(R.id.mShopOpeningHoursWrapper).hide()
        } else {
            // Rows are ordered by weekday position, so they read Monday to Sunday whatever order
            // Realm returns.
            mShop.openingHours!!.sortedBy { Day.from(it.day).positionInWeek }.forEach { openingHours ->
                val itemView = LayoutInflater.from(this).inflate(R.layout.item_opening_hour, null)
                // The label comes from the Day whose code matches case-insensitively; first throws
                // if the stored day matches none.
                itemView.findViewById<TextView>(R.id.openingHourDay).text = Day.values().first {
                    it.code.toLowerCase() == openingHours.day.toLowerCase()
                }.getShortText(applicationContext)
                // Three layouts: closed all day shows one "closed" line; a day with both break
                // times shows two ranges; any other day shows one range.
                if (openingHours.isClosedForAllDay()) {
                    itemView.findViewById<TextView>(R.id.openingHourSecondTime).hide()
                    itemView.findViewById<TextView>(R.id.openingHourFirstTime).text = getString(R.string.title_shop_closed)
                } else if (openingHours.breakFrom != null && openingHours.breakTo != null) {
                    itemView.findViewById<TextView>(R.id.openingHourSecondTime).visibility = View.VISIBLE

                    // Times are parsed as ISO local times, so "08:00" open, "17:00" close, "12:00"
                    // and "13:00" break print as "08:00 - 12:00" and "13:00 - 17:00".
                    val openFrom = LocalTime.parse(openingHours.openFrom)
                    val openTo = LocalTime.parse(openingHours.openTo)
                    val breakFrom = LocalTime.parse(openingHours.breakFrom)
                    val breakTo = LocalTime.parse(openingHours.breakTo)

                    itemView.findViewById<TextView>(R.id.openingHourFirstTime).text = "${DateTimeFormat.forPattern("HH:mm")
                            .print(openFrom)} - ${DateTimeFormat.forPattern("HH:mm").print(breakFrom)}"
                    itemView.findViewById<TextView>(R.id.openingHourSecondTime).text = "${DateTimeFormat.forPattern("HH:mm")
                            .print(breakTo)} - ${DateTimeFormat.forPattern("HH:mm").print(openTo)}"
                } else {
                    itemView.findViewById<TextView>(R.id.openingHourSecondTime).hide()

                    val openFrom = LocalTime.parse(openingHours.openFrom)
                    val openTo = LocalTime.parse(openingHours.openTo)

                    itemView.findViewById<TextView>(R.id.openingHourFirstTime).text = "${DateTimeFormat.forPattern("HH:mm")
                            .print(openFrom)} - ${DateTimeFormat.forPattern("HH:mm").print(openTo)}"
                }
                // Each row is appended, so the section lists the days in the sorted order above.
                findViewById<LinearLayout>(R.id.mShopOpeningHours).addView(itemView)
            }
        }

        // Load up to 3 nearest shops of the same provider
        mShop.provider?.let { provider ->
            val branchOffices = provider.findShopsByType(ShopType.SHOP, mShop.id, sort = SortType.DISTANCE)
            if (branchOffices.isEmpty()) {
                findViewById<LinearLayout>(R.id.mNearestShopsWrapper).hide()
            } else {
                // At most three shops are shown: 5 results give 3 and 2 results give 2; the
                // sublist is copied into a new ArrayList for the adapter.
                val moreShopsCount = if (branchOffices.size < 3) branchOffices.size else 3
                val limitedList = ArrayList(branchOffices.subList(0, moreShopsCount))
                // Tapping a nearby shop opens another instance of this screen for that shop,
                // stacked on top of this one.
                mNearestShopsAdapter = VoucherShopsAdapter(limitedList, this, { shopId ->
                    val intent = Intent(this, ShopDetailActivity::class.java)
                    intent.putExtra(Extras.ShopId.name, shopId)
                    startActivity(intent)
                })
                findViewById<RecyclerView>(R.id.mNearestShops).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
                findViewById<RecyclerView>(R.id.mNearestShops).layoutManager = NotScrollableLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.mNearestShops).adapter = mNearestShopsAdapter
                findViewById<Button>(R.id.moreShops).setOnClickListener {
                    val providerId = mShop.provider?.id
                    val intent = Intent(this, ProviderShopsActivity::class.java)
                    // The provider list gets -1 when the provider has no id.
                    intent.putExtra(ShopsActivity.Extras.ProviderId.name, providerId ?: -1)
                    startActivity(intent)
                }
            }
        }

        findViewById<FloatingActionButton>(R.id.mNavigationFab).setOnClickListener {
            // Builds a navigation intent to the shop's coordinates; isCallable decides whether an
            // app can handle it, and if none can, a dismissible error dialog shows instead.
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=${mShop.latitude},${mShop.longitude}"))

            if (intent.isCallable(packageManager)) {
                startActivity(intent)
            } else {
                AlertDialog.Builder(this).setMessage(R.string.error_cannot_open_navigation)
                        .setPositiveButton(R.string.action_ok, { dialog, _ ->
                            dialog.dismiss()
                        }).show()
            }
        }

        findViewById<FloatingActionButton>(R.id.mCurrentLocationFab).setOnClickListener {
            if (mMap != null) {
                // Does nothing until the map is ready; the outcome of the location request arrives
                // in onRequestPermissionsResult under PermissionRequest.Location.code.
                this.permissions(PermissionRequest.Location)
            }
        }

        val nestedScrollView = findViewById<NestedScrollView>(R.id.mShopDetailScrollView)
        // Scrolls the content back to the top after all the views above have been filled.
        nestedScrollView.smoothScrollTo(0, 0)
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        mMap!!.uiSettings.isZoomControlsEnabled = false

        // Switch the map to night style in dark mode
        if (isDarkModeOn()) {
            mMap!!.setNightMode()
        }

        // The my-location layer is turned on only when every permission in the Location request is
        // already granted; the lint suppression relies on this check.
        val hasLocationPermission = PermissionRequest.Location.permission.all {
            ContextCompat.checkSelfPermission(applicationContext, it) == PackageManager.PERMISSION_GRANTED
        }
        if (hasLocationPermission) {
            mMap!!.isMyLocationEnabled = true
        }

        mMap!!.uiSettings.isMapToolbarEnabled = false
        // The map's own location button is turned off; mCurrentLocationFab takes its place.
        mMap!!.uiSettings.isMyLocationButtonEnabled = false

        // The marker and the zoom-14 camera move only happen when the shop has a position.
        mShop.position?.let {
            mMarker = MarkerItem(it, R.mipmap.icon_shop)
            mMap!!.addMarker(mMarker!!.markerOptions)
            mMarker?.markerOptions?.let {
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(it.position.latitude, it.position.longitude), 14f))
            }
            // Returning true consumes the tap, so the map skips its default marker behaviour and
            // only resets the icon.
            mMap!!.setOnMarkerClickListener { marker ->
                val markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_shop)
                marker.setIcon(markerIcon)
                true
            }
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment
        // Touching the map stops the app bar from intercepting the gesture, so drags pan the map
        // instead of scrolling the layout.
        mapFragment.mListener = object : TouchableMapFragment.OnTouchListener {
            override fun onTouch() {
                findViewById<AppBarLayout>(R.id.mAppBar).requestDisallowInterceptTouchEvent(true)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the location request is handled here; every other code goes to the superclass.
        when (requestCode) {
            PermissionRequest.Location.code -> {
                if (this.permissionsGranted(grantResults)) {
                    val location = getLastKnownLocation(applicationContext)

                    // Both fine and coarse permissions are checked again before enabling
                    // my-location; the camera moves only when a last known location exists.
                    if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mMap?.isMyLocationEnabled = true

                        if (location != null) {
                            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    LatLng(location.latitude, location.longitude), 14f))
                        }
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Disposing first means travel times that arrive later never touch views that are being torn
     * down.
     */
    override fun onDestroy() {
        // Travel times that arrive after the screen is gone are dropped.
        timesSubscription?.dispose()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The id is saved only while the Realm object is still valid, and onCreate restores it
        // from there on recreation.
        if (RealmObject.isValid(mShop)) {
            outState.putInt(Extras.ShopId.name, mShop.id)
        }
    }

    companion object {
        /**
         * Builds the same intent that the nearby-shop click builds inline.
         */
        fun startingIntent(context: Context, shopId: Int): Intent {
            val intent = Intent(context, ShopDetailActivity::class.java)
            intent.putExtra(Extras.ShopId.name, shopId)
            return intent
        }
    }

    /**
     * Each constant's name serves as the key for extras and saved state, so the shop id is stored
     * under "ShopId".
     */
    enum class Extras {
        ShopId
    }
}
