/*
 * A CoordinatorLayout behavior that moves its child vertically by offsetting it, not by resizing
 * it. Layout, setState and dragging all end in moveTo, which records currentTop and sends onSlide;
 * state changes go to onStateChanged. A touch is taken once a vertical move passes the touch slop,
 * then dragged, and on release it snaps to the nearest resting state.
 */
package cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import cz.raldaria.eventmobile.apetitpiknik.R

import java.lang.ref.WeakReference

import kotlin.math.abs

/**
 * A bottom sheet with three resting heights, as in Google Maps: collapsed (behavior_peekHeight),
 * at the anchor point (app:anchorPoint) and expanded, or hidden. Dragging the sheet moves it, and
 * on release it settles at the nearest of the three.
 */
class BottomSheetBehaviorGoogleMapsLike<V : View>(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<V>(context, attrs) {

    /**
     * STATE_HIDDEN is reached only through setState; a released drag never snaps to it.
     */
    companion object {
        const val STATE_DRAGGING = 1
        const val STATE_SETTLING = 2
        const val STATE_ANCHOR_POINT = 3
        const val STATE_EXPANDED = 4
        const val STATE_COLLAPSED = 5
        const val STATE_HIDDEN = 6

        /**
         * Throws IllegalArgumentException when the view has no CoordinatorLayout params or has a
         * different behavior.
         */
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

    private val peekHeight: Int
    private val anchorPoint: Int
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var touchOnSheet = false
    private var lastY = 0f
    /**
     * The top most recently set by moveTo; place keeps the sheet there while dragging or settling,
     * so a relayout at that time does not make it jump.
     */
    private var currentTop = 0
    private var mState = STATE_COLLAPSED
    private var parentHeight = 0
    private var sheet: WeakReference<V>? = null
    private val callbacks = mutableListOf<BottomSheetCallback>()

    init {
        val density = context.resources.displayMetrics.density
        context.obtainStyledAttributes(attrs, com.google.android.material.R.styleable.BottomSheetBehavior_Layout).run {
            // Without the attribute the peek is 80dp, for example 160px at density 2.
            peekHeight = getDimensionPixelSize(com.google.android.material.R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight, (80 * density).toInt())
            recycle()
        }
        context.obtainStyledAttributes(attrs, R.styleable.CustomBottomSheetBehavior).run {
            anchorPoint = getDimensionPixelSize(R.styleable.CustomBottomSheetBehavior_anchorPoint, 0)
            recycle()
        }
    }

    val state: Int
        get() = mState

    fun addBottomSheetCallback(callback: BottomSheetCallback) {
        callbacks += callback
    }

    /**
     * Without a laid-out sheet, the state is only stored and is applied by the next onLayoutChild.
     * Otherwise the callbacks see SETTLING at once and the new state after the posted move, which
     * jumps straight to its top without animating.
     */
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
        // The parent first places the child normally, which undoes earlier offsets; place then
        // moves it back to the top its state calls for.
        parent.onLayoutChild(child, layoutDirection)
        parentHeight = parent.height
        sheet = WeakReference(child)
        place(child)
        return true
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = ev.y
                touchOnSheet = mState != STATE_HIDDEN && mState != STATE_SETTLING &&
                    parent.isPointInChildBounds(child, ev.x.toInt(), ev.y.toInt())
            }
            // An expanded sheet leaves the drag to its content until the content is at its top
            // and the finger goes down.
            MotionEvent.ACTION_MOVE -> if (touchOnSheet && mState != STATE_DRAGGING && abs(ev.y - lastY) > touchSlop &&
                !(mState == STATE_EXPANDED && (ev.y < lastY || child.canScrollVertically(-1)))) {
                // lastY restarts at the point where the slop was passed, so the sheet does not
                // first jump by the slop distance.
                lastY = ev.y
                mState = STATE_DRAGGING
                callbacks.forEach { it.onStateChanged(child, STATE_DRAGGING) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (mState != STATE_DRAGGING) touchOnSheet = false
        }
        // Returning true once dragging makes CoordinatorLayout send the rest of the gesture to
        // onTouchEvent.
        return mState == STATE_DRAGGING
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, ev: MotionEvent): Boolean {
        if (mState != STATE_DRAGGING) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The top stays between 0 (expanded) and the collapsed top, so dragging alone
                // never hides the sheet.
                moveTo(child, (child.top + (ev.y - lastY).toInt()).coerceIn(0, parentHeight - peekHeight))
                lastY = ev.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchOnSheet = false
                // With height 2000, anchor 600 and peek 160, the tops are 0, 1400 and 1840; a
                // release at top 1200 is 200 from the anchor, so the sheet settles there.
                setState(listOf(STATE_EXPANDED, STATE_ANCHOR_POINT, STATE_COLLAPSED).minByOrNull { abs(topOf(it) - child.top) }!!)
            }
        }
        return true
    }

    private fun topOf(state: Int) = when (state) {
        STATE_EXPANDED -> 0
        // An anchor outside 1 until parentHeight falls back to half the parent height.
        STATE_ANCHOR_POINT -> if (anchorPoint in 1 until parentHeight) parentHeight - anchorPoint else parentHeight / 2
        STATE_HIDDEN -> parentHeight
        else -> parentHeight - peekHeight
    }

    private fun place(child: V) {
        if (parentHeight == 0) return
        // While dragging or settling the sheet stays where the finger left it.
        moveTo(child, if (mState == STATE_DRAGGING || mState == STATE_SETTLING) currentTop else topOf(mState))
    }

    private fun moveTo(child: V, top: Int) {
        ViewCompat.offsetTopAndBottom(child, top - child.top)
        currentTop = top
        // The offset is the visible share of the parent: top 1400 of 2000 gives 0.3, and expanded
        // gives 1.
        callbacks.forEach { it.onSlide(child, (parentHeight - top).toFloat() / parentHeight) }
    }
}
