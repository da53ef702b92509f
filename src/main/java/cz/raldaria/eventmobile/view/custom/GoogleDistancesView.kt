/*
 * Compound view that shows walking, transit and car travel times from the device's last known
 * location to a destination. The constructor reads the singleLine attribute, inflates one of two
 * layouts and starts with every mode row hidden. loadTimes then asks MapsManager for the times and
 * shows only the rows that received text.
 */
package cz.raldaria.eventmobile.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import cz.raldaria.eventmobile.apetitpiknik.R.styleable
import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.server.manager.maps.MapsManager

import io.reactivex.disposables.Disposable

class GoogleDistancesView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private var mSingleLine = false
    private var mWalkingWrapper: RelativeLayout? = null
    private var mTransitWrapper: RelativeLayout? = null
    private var mCarWrapper: RelativeLayout? = null

    private var mWalkingTime: TextView? = null
    private var mTransitTime: TextView? = null
    private var mCarTime: TextView? = null

    init {
        // The TypedArray is recycled in finally, so it is released even if reading fails.
        val ta = context.obtainStyledAttributes(attrs, styleable.GoogleDistancesView, 0, 0)
        try {
            mSingleLine = ta.getBoolean(styleable.GoogleDistancesView_singleLine, false)
        } finally {
            ta.recycle()
        }

    // Both layouts are expected to contain the view ids looked up below.
    val view = if(!mSingleLine) LayoutInflater.from(context).inflate(R.layout.google_distances, this)
                    else  LayoutInflater.from(context).inflate(R.layout.google_distances_single_line, this)

        mWalkingWrapper = view!!.findViewById(R.id.shop_walk_wrapper)
        mTransitWrapper = view.findViewById(R.id.shop_public_wrapper)
        mCarWrapper = view.findViewById(R.id.shop_car_wrapper)

        // Rows stay hidden until loadTimes supplies a non-empty time for them.
        mWalkingWrapper!!.hide()
        mTransitWrapper!!.hide()
        mCarWrapper!!.hide()

        mWalkingTime = view.findViewById(R.id.shop_walk_time_text)
        mTransitTime = view.findViewById(R.id.shop_public_time_text)
        mCarTime = view.findViewById(R.id.shop_car_time_text)
    }

    /**
     * Returns null without loading when there is no last known location, and onTimesLoaded is then
     * never called. Otherwise it returns what MapsManager.loadTimes returns, for the caller to
     * dispose.
     */
    fun loadTimes(destination : LatLng, onTimesLoaded: ((Long?) -> Unit) = {}) : Disposable? {
        val lastLocation = getLastKnownLocation(context)

        return lastLocation?.let {
            // Each mode is handled the same way: non-empty text fills and shows its row, and null
            // or empty text hides it. The second, empty lambda does nothing.
            MapsManager.loadTimes(context, destination, lastLocation, {walkingText, carText, transitText, shortestTime ->
                        if (!walkingText.isNullOrEmpty()) {
                            mWalkingTime!!.text = walkingText
                            mWalkingWrapper!!.show()
                        } else mWalkingWrapper!!.hide()

                        if (!carText.isNullOrEmpty()) {
                            mCarTime!!.text = carText
                            mCarWrapper!!.show()
                        } else mCarWrapper!!.hide()

                        if (!transitText.isNullOrEmpty()) {
                            mTransitTime!!.text = transitText
                            mTransitWrapper!!.show()
                        } else mTransitWrapper!!.hide()

                        // Runs after all three rows are updated and passes shortestTime as given,
                        // which may be null.
                        onTimesLoaded(shortestTime)
                    }, {})
        }
    }

}
