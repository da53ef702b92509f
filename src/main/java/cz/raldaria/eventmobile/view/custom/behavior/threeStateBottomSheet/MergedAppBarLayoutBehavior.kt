/*
 * A behavior for an app bar placed over the three-state sheet. CoordinatorLayout calls
 * onDependentViewChanged when the sheet changes, and the bar is then shown only while the sheet's
 * top is within the bar's height. The title and the navigation listener are held here and pushed
 * into the first Toolbar found in the bar.
 */
package cz.raldaria.eventmobile.view.custom.behavior.threeStateBottomSheet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Shows its app bar over the three-state bottom sheet once the sheet is expanded under it; the
 * bar's toolbar carries the sheet's title and a navigation button.
 */
class MergedAppBarLayoutBehavior(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {

    var mOnNavigationClickListener: View.OnClickListener? = null
    private var toolbar: Toolbar? = null
    private var title: String? = null

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        (dependency.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is BottomSheetBehaviorGoogleMapsLike<*>

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (toolbar == null) toolbar = findToolbar(child)
        toolbar?.let { bar ->
            bar.title = title
            bar.setNavigationOnClickListener { mOnNavigationClickListener?.onClick(it) }
        }
        // With a bar 168px tall, a sheet top of 150 shows the bar and 400 hides it; INVISIBLE
        // keeps the bar's space in the layout.
        child.visibility = if (dependency.top <= child.height) View.VISIBLE else View.INVISIBLE
        return false
    }

    /**
     * Stored too, so a title set before the toolbar is found is applied on the next sheet change.
     */
    fun setToolbarTitle(title: String) {
        this.title = title
        toolbar?.title = title
    }

    private fun findToolbar(view: View): Toolbar? {
        if (view is Toolbar) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findToolbar(view.getChildAt(i))?.let { return it }
        return null
    }
}
