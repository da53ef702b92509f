package cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import java.lang.ref.WeakReference

/**
 * A bottom sheet with three resting heights, as in Google Maps: collapsed (the peek height), at
 * the anchor point (half the parent) and expanded, or hidden.
 */
class BottomSheetBehaviorGoogleMapsLike<V : View>(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<V>(context, attrs) {

    companion object {
        const val STATE_DRAGGING = 1
        const val STATE_SETTLING = 2
        const val STATE_ANCHOR_POINT = 3
        const val STATE_EXPANDED = 4
        const val STATE_COLLAPSED = 5
        const val STATE_HIDDEN = 6

        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): BottomSheetBehaviorGoogleMapsLike<V> {
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            return params.behavior as? BottomSheetBehaviorGoogleMapsLike<V>
                ?: throw IllegalArgumentException("The view is not associated with BottomSheetBehaviorGoogleMapsLike")
        }
    }

    abstract class BottomSheetCallback {
        abstract fun onStateChanged(bottomSheet: View, newState: Int)
        abstract fun onSlide(bottomSheet: View, slideOffset: Float)
    }

    private val peekHeight = (80 * context.resources.displayMetrics.density).toInt()
    private var mState = STATE_COLLAPSED
    private var parentHeight = 0
    private var sheet: WeakReference<V>? = null
    private val callbacks = mutableListOf<BottomSheetCallback>()

    val state: Int
        get() = mState

    fun addBottomSheetCallback(callback: BottomSheetCallback) {
        callbacks += callback
    }

    fun setState(state: Int) {
        if (state == mState) return
        val child = sheet?.get()
        if (child == null) {
            mState = state
            return
        }
        mState = STATE_SETTLING
        callbacks.forEach { it.onStateChanged(child, STATE_SETTLING) }
        // The sheet settles at its new place after the work already queued (such as the fragment
        // just committed into it), as it would after sliding there.
        child.post {
            mState = state
            place(child)
            callbacks.forEach { it.onStateChanged(child, state) }
        }
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        parent.onLayoutChild(child, layoutDirection)
        parentHeight = parent.height
        sheet = WeakReference(child)
        place(child)
        return true
    }

    private fun place(child: V) {
        if (parentHeight == 0) return
        val top = when (mState) {
            STATE_EXPANDED -> 0
            STATE_ANCHOR_POINT -> parentHeight / 2
            STATE_HIDDEN -> parentHeight
            else -> parentHeight - peekHeight
        }
        ViewCompat.offsetTopAndBottom(child, top - child.top)
        val offset = (parentHeight - top).toFloat() / parentHeight
        callbacks.forEach { it.onSlide(child, offset) }
    }
}
