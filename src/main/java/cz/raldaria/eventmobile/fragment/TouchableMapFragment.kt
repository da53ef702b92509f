/*
 * Lets a host learn when the user touches the map. onCreateView lays a transparent, full-size
 * TouchableWrapper over the map view. The wrapper calls mListener on ACTION_DOWN and ACTION_UP, so
 * one gesture gives one call at its start and one at its end. It then returns the normal dispatch
 * result, so the listener only observes touches.
 */
package cz.raldaria.eventmobile.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.SupportMapFragment

class TouchableMapFragment : SupportMapFragment() {

    /**
     * Set by the host; while null, touches pass through without notice.
     */
    var mListener: OnTouchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mView = super.onCreateView(inflater, container, savedInstanceState)
        val activity = activity
        // With no attached activity no overlay is added, and touches then reach no listener.
        if (activity != null) {
            val frameLayout = TouchableWrapper(activity)
            frameLayout.setBackgroundColor(resources.getColor(android.R.color.transparent))
            (mView as ViewGroup).addView(frameLayout,
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return mView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnTouchListener {
        fun onTouch()
    }

    inner class TouchableWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mListener?.onTouch()
                }
                MotionEvent.ACTION_UP -> {
                    mListener?.onTouch()
                }
            }
            return super.dispatchTouchEvent(event)
        }
    }
}
