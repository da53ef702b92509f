/*
 * Shows shops and shopping centres stored in Realm as clustered markers on a Google Map, and opens
 * a detail fragment in a three-state bottom sheet when a single marker is tapped. onCreate checks
 * Play services, requests the map asynchronously, wires the bottom sheet and merged app bar
 * behaviors and starts with the sheet hidden. onMapReady then configures the map and camera,
 * builds the cluster manager with its custom renderer, installs the click listeners and loads the
 * markers. The camera change listener writes shouldClusterZoom and the renderer reads it, so zoom
 * level decides whether nearby markers merge. The renderer must be created only after mMap and
 * mClusterManager are assigned.
 */
package cz.raldaria.eventmobile.activity.shop

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.isDarkModeOn
import cz.raldaria.eventmobile.adapter.voucher.setNightMode
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.fragment.TouchableMapFragment
import cz.raldaria.eventmobile.fragment.shop.BottomSheetFragment
import cz.raldaria.eventmobile.fragment.shop.NearbyShopDetailFragment
import cz.raldaria.eventmobile.fragment.shop.NearbyShoppingCentreFragment
import cz.raldaria.eventmobile.model.ShopClusterItem
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet.BottomSheetBehaviorGoogleMapsLike
import cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet.MergedAppBarLayoutBehavior

import java.util.Date

import kotlin.math.max
import kotlin.math.min

class NearbyShopsActivity
    : DrawerActivity(R.layout.activity_nearby_shops)
    , OnMapReadyCallback {

    // Set in onCreate and used with !! afterwards, so every later caller relies on onCreate having
    // run first.
    private var mBottomSheetBehavior: BottomSheetBehaviorGoogleMapsLike<View>? = null
    private var mMergedAppBarLayoutBehavior: MergedAppBarLayoutBehavior? = null
    private var mClusterManager: ClusterManager<ShopClusterItem>? = null
    private var mMap: GoogleMap? = null
    // Fragment currently shown in the sheet; the sheet state callback recolors its header on
    // anchor and collapsed states.
    private var mCurrentFragment: BottomSheetFragment? = null
    // Written by the camera change listener (true below zoom 18) and read by the renderer's
    // shouldRenderAsCluster.
    private var shouldClusterZoom: Boolean = true

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On anything other than SUCCESS the map is never requested, so onMapReady never runs and
        // mMap and mClusterManager stay null.
        val mapAvailable = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(applicationContext)
        when (mapAvailable) {
            ConnectionResult.SUCCESS -> {
                MapsInitializer.initialize(applicationContext)
                val mapFragment = supportFragmentManager.findFragmentById(R.id.mNearbyShopsMap) as TouchableMapFragment
                mapFragment.getMapAsync(this)
            }
            else -> {
                // Passes SERVICE_UPDATING instead of the raw code while Play services may be
                // updating; the original code is also used as the request code.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this,
                        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(this, mapAvailable))
                            ConnectionResult.SERVICE_UPDATING else mapAvailable, mapAvailable)
            }
        }

        // BottomSheetFramework setup.
        mBottomSheetBehavior = BottomSheetBehaviorGoogleMapsLike.from(findViewById(R.id.bottom_sheet))
        // Anchor point gives the navigate FAB the voucher colors and the non-collapsed header;
        // collapsed restores primary colors, shows the FAB and scrolls the sheet content back to
        // the top.
        mBottomSheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehaviorGoogleMapsLike.STATE_DRAGGING -> Log.i("bottomsheet-", "STATE_DRAGGING")
                    BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT -> {
                        mCurrentFragment?.changeHeaderColor(false)
                        findViewById<FloatingActionButton>(R.id.mNavigateFab).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.useVoucherFabBg))
                        findViewById<FloatingActionButton>(R.id.mNavigateFab).setColorFilter(resources.getColor(R.color.useVoucherFabIcon))
                    }
                    BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED -> Log.i("bottomsheet-", "STATE_EXPANDED")
                    BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED -> {
                        findViewById<FloatingActionButton>(R.id.mNavigateFab).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
                        findViewById<FloatingActionButton>(R.id.mNavigateFab).setColorFilter(resources.getColor(R.color.white))
                        findViewById<FloatingActionButton>(R.id.mNavigateFab).show()

                        findViewById<NestedScrollView>(R.id.bottom_sheet).scrollTo(0, 0)
                        mCurrentFragment?.changeHeaderColor(true)
                    }
                    BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN -> Log.i("bottomsheet-", "STATE_HIDDEN")
                    else -> Log.i("bottomsheet-", "STATE_SETTLING")
                }
            }
        })

        // Throws unless the app bar sits in a CoordinatorLayout with a MergedAppBarLayoutBehavior,
        // so the layout must provide both.
        val layoutParams = findViewById<AppBarLayout>(R.id.merged_appbarlayout).layoutParams
        if (layoutParams !is CoordinatorLayout.LayoutParams) {
            throw IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        val behavior = layoutParams.behavior
        if(behavior !is MergedAppBarLayoutBehavior) {
            throw IllegalArgumentException("The view is not associated with MergedAppBarLayoutBehavior");
        }
        mMergedAppBarLayoutBehavior = behavior

        // The app bar's navigation click collapses the sheet rather than closing it.
        mMergedAppBarLayoutBehavior!!.mOnNavigationClickListener = View.OnClickListener {
            mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED)
        }

        // Starts hidden, so the sheet appears only after a marker is tapped.
        mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN)

        // Each false emission from the drawer publisher resets the sheet's scroll to the top; true
        // is ignored.
        this.mDrawerToggle!!.mDrawerPublisher.bindOnBackOutOnMain(this).subscribe {
            when (it) {
                false -> {
                    findViewById<NestedScrollView>(R.id.bottom_sheet).scrollTo(0, 0)
                }
                else -> {}
            }
        }
    }

    // With the sheet visible, the first back press only hides it; the activity finishes on the
    // next press.
    override fun onBackPressed() {
        // Close BottomSheet on Back button click instead finishing Activity
        if (mBottomSheetBehavior!!.state != BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN) mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN)
        else super.onBackPressed()
    }

    // Null-safe calls, because the map and cluster manager are never created when Play services
    // were unavailable.
    override fun onDestroy() {
        mClusterManager?.clearItems()
        mMap?.clear()
        super.onDestroy()
    }

    // Runs once the map fragment's map is ready; every map-dependent field is assigned here.
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        mMap!!.uiSettings.isZoomControlsEnabled = false

        // Configure Map Layer
        if (isDarkModeOn()) mMap!!.setNightMode()

        // The My Location layer needs both fine and coarse permission; the built-in button stays
        // off either way.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Enables the My Location layer if the location permissions have been granted.
            mMap!!.isMyLocationEnabled = true
        }
        mMap!!.uiSettings.isMyLocationButtonEnabled = false

        // Remove menu buttons from right bottom corner of screen
        mMap!!.uiSettings.isMapToolbarEnabled = false

        // The map will move to last-known location if this information is available.
        getLastKnownLocation(applicationContext)?.also {
            // Zoom 14 centered on the last known location.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 14f)
            mMap!!.moveCamera(cameraUpdate)
        } ?: run {
            // Fall back to a fixed default location
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(50.088040,14.420760), 14f)
            // Same zoom on a fixed default point when no last known location exists.
            mMap!!.moveCamera(cameraUpdate)
        }

        /**
         * Initalize the m clustermanager to allow to render list of markers instead of one by one.
         */
        mClusterManager = ClusterManager<ShopClusterItem>(this, mMap)

        /**
         * Initialize the ClusterRenderer with context for marker customization
         */
        mClusterManager!!.renderer = ShoppingCentreRenderer()
        // The pre-caching decorator wraps a distance-based algorithm; this first cluster() runs
        // with no items, and the items loaded below get a second cluster().
        mClusterManager!!.setAlgorithm(PreCachingAlgorithmDecorator(NonHierarchicalDistanceBasedAlgorithm()))
        mClusterManager!!.cluster()

        /**
         * Point the map's listeners at the listeners implemented by the m clustermanager
         */
        mMap!!.setOnCameraIdleListener(mClusterManager)
        // Together with the camera idle listener, this routes marker taps to the cluster manager,
        // which dispatches them to the cluster and item listeners set below.
        mMap!!.setOnMarkerClickListener(mClusterManager)

        // Only records the zoom; the new value takes effect when the cluster manager re-renders
        // after the camera goes idle.
        mMap!!.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition) {
                shouldClusterZoom = position.zoom < 18f
            }
        })

        /**
         * Override ClusterMarker click listener to zoom in the cluster
         */
        mClusterManager!!.setOnClusterClickListener { cluster ->
            // Create the builder to collect all essential cluster items for the bounds.
            var minLat = Double.POSITIVE_INFINITY
            var maxLat = Double.NEGATIVE_INFINITY
            // NaN longitudes mark that no point has been seen yet; latitude uses plain min and max
            // because it does not wrap.
            var minLon = Double.NaN
            var maxLon = Double.NaN
            cluster.items.forEach { p ->
                val position = p.position
                minLat = min(minLat, position.latitude)
                maxLat = max(maxLat, position.latitude)
                val lon = position.longitude
                if (minLon.isNaN()) {
                    minLon = lon
                    maxLon = lon
                } else {
                    // Tests whether lon already lies in the current range, treating minLon greater
                    // than maxLon as a range that crosses the 180 degree meridian.
                    if (!if (minLon <= maxLon) minLon <= lon && lon <= maxLon else minLon <= lon || lon <= maxLon) {
                        // Extends whichever side is nearer going around the globe. Example: range
                        // 170..170 and lon -170 gives (170+170+360)%360 = 340 versus
                        // (-170-170+360)%360 = 20, so maxLon becomes -170, a 20 degree span that
                        // crosses 180.
                        if ((minLon - lon + 360) % 360 < (lon - maxLon + 360) % 360) minLon = lon else maxLon = lon
                    }
                }
            }
            // An empty cluster throws IllegalStateException here.
            check(!minLon.isNaN()) { "no included points" }
            val bounds = LatLngBounds(LatLng(minLat, minLon), LatLng(maxLat, maxLon))

            // Animates to fit all cluster items with 100 pixels of padding; any exception is
            // printed rather than ending the tap.
            try {
                // Now pass this bounds into newLatLngBounds(LatLngBounds, padding) :-
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
            // Returning true consumes the click, so the default marker tap handling does not also
            // run.
            true
        }

        // When the cluster marker for a single POI is tapped, forward this event
        mClusterManager!!.setOnClusterItemClickListener {
            // While locked, only the purchase dialog opens; the title, sheet and navigate button
            // stay unchanged.
            if (!Session.isUnlocked) {
                getPurchaseDialog().purchaseDialog.show()
            } else {
                // Update TextView placed in AppBar
                mMergedAppBarLayoutBehavior!!.setToolbarTitle(it.name)

                // SHOP opens the shop detail; any other type, including SHOPPING_CENTRE, opens the
                // shopping centre fragment. Both receive objectId under their ShopId argument
                // name.
                when (it.type) {
                    ShopType.SHOP -> {
                        val fragment = NearbyShopDetailFragment()
                        val bundle = Bundle()
                        bundle.putInt(NearbyShopDetailFragment.Arguments.ShopId.name, it.objectId)
                        fragment.arguments = bundle

                        // Take the on header click publisher from the opened fragment.
                        fragment.headerClickPublisher.bindOutOnMain(this).subscribe {
                            // Expand the bottom sheet when the header is clicked.
                            if (it) {
                                // A header click only moves a collapsed sheet to the anchor point;
                                // in other states it does nothing.
                                if (mBottomSheetBehavior != null) {
                                    when (mBottomSheetBehavior!!.state) {
                                        BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED -> mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT)
                                    }
                                }
                            }
                        }

                        // Assigned before the commit so the collapse below recolors the new
                        // fragment's header, not the previous one.
                        mCurrentFragment = fragment
                        val ft = supportFragmentManager.beginTransaction()
                        ft.replace(R.id.content_nearby_shops, fragment)
                        // Replaces any fragment already in the container, so only one detail is
                        // shown at a time.
                        ft.commit()
                    }
                    else -> {
                        val fragment = NearbyShoppingCentreFragment()
                        val bundle = Bundle()
                        bundle.putInt(NearbyShoppingCentreFragment.Arguments.ShopId.name, it.objectId)
                        fragment.arguments = bundle

                        // Take the on header click publisher from the opened fragment.
                        fragment.headerClickPublisher.bindOutOnMain(this).subscribe {
                            // Expand the bottom sheet when the header is clicked.
                            if (it) {
                                if (mBottomSheetBehavior != null) {
                                    when (mBottomSheetBehavior!!.state) {
                                        BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED -> mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT)
                                    }
                                }
                            }
                        }

                        mCurrentFragment = fragment
                        val ft = supportFragmentManager.beginTransaction()
                        ft.replace(R.id.content_nearby_shops, fragment)
                        ft.commit()
                    }
                }

                // Collapsing fires the STATE_COLLAPSED callback, which shows the FAB and resets
                // the scroll.
                mBottomSheetBehavior!!.setState(BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED)

                // Setup Navigation button
                findViewById<FloatingActionButton>(R.id.mNavigateFab).setOnClickListener { _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The FAB listener is replaced on each tap, so navigation always targets the
                    // latest tapped item's coordinates.
                    intent.data = Uri.parse("google.navigation:q=" + it.position.latitude + "," + it.position.longitude)
                    startActivity(intent)
                }
            }
            // Consumes the item click, as the cluster click listener does.
            true
        }

        /**
         * Add shopping centres and shops to the map cluster manager.
         */
        mClusterManager?.let {
            // Clears existing items before adding, so running this again does not duplicate
            // markers.
            it.clearItems()

            // Iterate through the ShoppingCentres
            realm.where(ShoppingCentre::class.java)
                .isNotNull("longitude")
                .isNotNull("latitude")
                .findAll()
                .filter { item -> item.shops!!.any { it.isValidInDate(realm, Date()) } }
                .map {
                    // A centre is added only if at least one of its shops is valid at the current
                    // date; null coordinates become 0 even though the query already excludes them.
                    ShopClusterItem(
                        it.id,
                        it.latitude ?: 0.0f, it.longitude ?: 0.0f,
                        it.name ?: "",
                        ShopType.SHOPPING_CENTRE
                    )
                }.also { shops ->
                    it.addItems(shops)
                }

            // Iterate through the Shops
            realm.where(Shop::class.java)
                .isNull("shoppingCentre")
                .isNotNull("longitude")
                .isNotNull("latitude")
                .findAll()
                .filter { item -> item.isValidInDate(realm, Date()) }
                .map {
                    // Only shops with no shopping centre and valid at the current date are added
                    // directly.
                    ShopClusterItem(
                        it.id,
                        it.latitude ?: 0.0f, it.longitude ?: 0.0f,
                        it.name ?: "",
                        ShopType.SHOP
                    )
                }.also { shops ->
                    it.addItems(shops)
                }

            // Reclusters now that the items are present, so markers appear without waiting for
            // camera movement.
            mClusterManager?.cluster()
        }

        // Keep the parent views from intercepting touch events while the map is being touched.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mNearbyShopsMap) as TouchableMapFragment
        // This replaces any earlier touch listener on the map fragment.
        mapFragment.mListener = object : TouchableMapFragment.OnTouchListener {
            override fun onTouch() {
                findViewById<FrameLayout>(R.id.mTransparentView).requestDisallowInterceptTouchEvent(true)
            }
        }
    }

    // The superclass constructor receives mMap and mClusterManager as they are at construction, so
    // this renderer has to be built after both are set.
    private inner class ShoppingCentreRenderer : DefaultClusterRenderer<ShopClusterItem>(applicationContext, mMap, mClusterManager) {
        private val clusterTextSize: Int = resources.getDimensionPixelSize(R.dimen.cluster_text_size)
        /**
         * Lazy, so the paint is built on the first cluster render, using the text size read when
         * the renderer was created.
         */
        private val clusterTextPaint by lazy {
            Paint().also {
                it.color = Color.WHITE
                it.textSize = clusterTextSize.toFloat()
            }
        }

        /**
         * Descriptors are created once per renderer and shared by all single-item markers.
         */
        private val shopBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_shop)
        private val centerBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_center)

        /**
         * Method for bitmap manipulation before setting it as the marker icon
         */
        override fun onBeforeClusterItemRendered(item: ShopClusterItem, markerOptions: MarkerOptions) {
            // Shops get the shop icon and all other types get the centre icon; both use the item
            // name as the title.
            if (item.type == ShopType.SHOP) {
                markerOptions.icon(shopBitmap)
                markerOptions.title(item.name)
            } else {
                markerOptions.icon(centerBitmap)
                markerOptions.title(item.name)
            }
        }

        /**
         * Method make icon on the cluster
         */
        override fun onBeforeClusterRendered(cluster: Cluster<ShopClusterItem>, markerOptions: MarkerOptions) {
            // Decodes a fresh mutable ARGB_8888 copy on each call, so the canvas can draw into it
            // and each cluster gets its own count image.
            val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_pin_rounded).
                    copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            val text: String = cluster.size.toString()

            // Calculate position for text to be at the center of cluster icon both vertically and horizontally
            val bounds = Rect()
            clusterTextPaint.getTextBounds(text, 0, text.length, bounds)
            // Horizontal centering: a canvas 80 pixels wide with text 20 pixels wide gives x = 40
            // - 10 = 30.
            val x: Float = (canvas.width / 2f - bounds.width() / 2f)
            // Vertical centering from font metrics, where ascent is negative: height 100, ascent
            // -30 and descent 8 give y = 50 - (-22/2) = 61.
            val y: Float = (canvas.height / 2f - (clusterTextPaint.fontMetrics.ascent + clusterTextPaint.fontMetrics.descent) / 2f)
            canvas.drawText(text, x, y, clusterTextPaint)
            try {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            } catch (e: Exception) {
            }
        }

        /**
         * Method to decide when the marker should be rendered as multiple or not
         */
        override fun shouldRenderAsCluster(cluster: Cluster<ShopClusterItem>): Boolean {
            // Merges markers only below zoom 18 and only for two or more items; at zoom 18.0 every
            // item is drawn as its own marker.
            return shouldClusterZoom && cluster.size > 1
        }
    }
}
