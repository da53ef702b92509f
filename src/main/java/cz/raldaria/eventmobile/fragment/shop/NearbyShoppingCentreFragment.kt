/*
 * Shows a bottom sheet about one shopping centre, read from Realm by an id taken from saved state
 * or fragment arguments. onCreate resolves that id. initializeViews, which needs mRootView already
 * set, fills in the name, address, optional distance and a list of the centre's shops, then
 * subscribes to travel times and pushes the result into the adapter. changeHeaderColor switches
 * the header between the default color resources and the BACKGROUND_COLOR and TEXT_COLOR values.
 * The travel-time subscription is kept until onDestroy disposes it.
 */
package cz.raldaria.eventmobile.fragment.shop

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.shop.CentreShopsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.address
import cz.raldaria.eventmobile.common.distance
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.ShoppingCentre
import cz.raldaria.eventmobile.view.custom.GoogleDistancesView

import io.reactivex.disposables.Disposable

import cz.raldaria.eventmobile.activity.shop.ShopDetailActivity

class NearbyShoppingCentreFragment : BottomSheetFragment() {

    override val layoutResId = R.layout.fragment_nearby_shopping_centre

    private var mCentreId: Int? = null
    private var mAdapter: CentreShopsAdapter? = null
    private var timesSubscription: Disposable? = null

    // COLORS
    private var mDefaultBackgroundColor: Int = R.color.contentBackground
    /**
     * Like the background field, these hold color resource ids, not color values; they are
     * resolved through resources.getColor only when applied.
     */
    private var mDefaultTextColor: Int = R.color.colorPrimary
    private var mDefaultAddressColor: Int = R.color.textNormal

    /**
     * Name and address share TEXT_COLOR in the uncolored state but get separate colors in the
     * colored state.
     */
    override fun changeHeaderColor(colored: Boolean) {
        if (colored) {
            mRootView!!.findViewById<LinearLayout>(R.id.mNearbyCentreColoredHeader).setBackgroundResource(mDefaultBackgroundColor)
            mRootView!!.findViewById<TextView>(R.id.mNearbyCentreName).setTextColor(resources.getColor(mDefaultTextColor))
            mRootView!!.findViewById<TextView>(R.id.mNearbyCentreAddress).setTextColor(resources.getColor(mDefaultAddressColor))
        } else {
            mRootView!!.findViewById<LinearLayout>(R.id.mNearbyCentreColoredHeader).setBackgroundResource(BACKGROUND_COLOR)
            mRootView!!.findViewById<TextView>(R.id.mNearbyCentreName).setTextColor(resources.getColor(TEXT_COLOR))
            mRootView!!.findViewById<TextView>(R.id.mNearbyCentreAddress).setTextColor(resources.getColor(TEXT_COLOR))
        }
    }

    override fun initializeViews() {
        // Throws if called before the root view exists.
        val rootView = mRootView!!
        // AutoSize bottom sheet height
        val screenHeight = activity?.let {
            val windowManager = it.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            metrics.heightPixels
        } ?: 0
        // Only grows the sheet, never shrinks it. For example, a height of 800 on a 1920-pixel
        // screen becomes 1920. With no activity, screenHeight is 0 and the height is unchanged.
        rootView.layoutParams.height = Math.max(rootView.layoutParams.height, screenHeight)

        // Fill data
        val centre = realm.where(ShoppingCentre::class.java).equalTo("id", mCentreId ?: -1).findFirst()
        // A missing id queries -1. If no centre is found, every view stays unfilled and no header
        // listener is attached.
        if (centre != null) {
            rootView.findViewById<TextView>(R.id.mNearbyCentreName).text = centre.name ?: ""
            rootView.findViewById<TextView>(R.id.mNearbyCentreAddress).text = address(
                    centre.street ?: "", centre.city ?: "", centre.zip)
            if (centre.distance != null) {
                rootView.findViewById<TextView>(R.id.mNearbyCentreDistance).visibility = View.VISIBLE
                // The ?: 0 only satisfies the type, since distance was checked for null just
                // above.
                rootView.findViewById<TextView>(R.id.mNearbyCentreDistance).text =
                        distance(centre.distance ?: 0)
            } else {
                rootView.findViewById<TextView>(R.id.mNearbyCentreDistance).visibility = View.GONE
            }
            val activity = activity
            if (activity != null) {
                // The adapter is built only while attached to an activity, and it lists every shop
                // whose shoppingCentreId matches this centre. Tapping a row opens
                // ShopDetailActivity with that shop's id.
                mAdapter = CentreShopsAdapter(activity, realm
                        .where(Shop::class.java)
                        .equalTo("shoppingCentreId", centre.id).findAll()) { shopId: Int ->
                    startActivity(ShopDetailActivity.startingIntent(activity, shopId))
                }
                val mLayoutManager = LinearLayoutManager(activity)
                rootView.findViewById<RecyclerView>(R.id.mNearbyCentreShopsRecyclerView).layoutManager = mLayoutManager
                rootView.findViewById<RecyclerView>(R.id.mNearbyCentreShopsRecyclerView).adapter = mAdapter
            }
            // Times
            rootView.findViewById<GoogleDistancesView>(R.id.mNearbyCentreDistanceTimes)
                    .loadTimes(centre.position) {
                // A null time is stored as 0. notifyDataSetChanged then redraws every row so each
                // one can use the new fastest time.
                mAdapter!!.mFastestTime = it?.toInt() ?: 0
                mAdapter!!.notifyDataSetChanged()
            }?.let { timesSubscription = it }
            // Header click
            rootView.findViewById<LinearLayout>(R.id.mNearbyCentreHeader).setOnClickListener {
                // Only emits true; whoever listens to headerClickPublisher decides what a header
                // tap does.
                headerClickPublisher.onNext(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved value of 0 counts as absent, so the id falls back to the arguments. Missing
        // arguments leave mCentreId null.
        mCentreId = if (savedInstanceState != null && savedInstanceState.getInt(Arguments.ShopId.name, 0) != 0) {
            savedInstanceState.getInt(Arguments.ShopId.name)
        } else {
            arguments?.getInt(Arguments.ShopId.name)
        }
    }

    override fun onDestroy() {
        // timesSubscription is set only when loadTimes returned a non-null value, so it may be
        // null here, and then nothing is disposed.
        if (timesSubscription?.isDisposed == false) {
            timesSubscription?.dispose()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The ShopId name is the bundle key for the centre id in both the arguments and the saved
     * state.
     */
    enum class Arguments {
        ShopId
    }
}
