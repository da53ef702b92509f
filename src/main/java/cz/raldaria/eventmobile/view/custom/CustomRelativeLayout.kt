/*
 * RelativeLayout that records the side and top system window insets for other code to read, while
 * its own inset handling sees only the bottom one.
 */
package cz.raldaria.eventmobile.view.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.RelativeLayout

class CustomRelativeLayout(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Indices 0, 1 and 2 hold the left, top and right insets in pixels.
     */
    val mInsets: IntArray = IntArray(4)

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {

        // remember left, top and right insets and pass only the bottom one on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mInsets[0] = insets.systemWindowInsetLeft
            mInsets[1] = insets.systemWindowInsetTop
            mInsets[2] = insets.systemWindowInsetRight
            return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.systemWindowInsetBottom))
        }
        // Below API 20 the insets come back untouched and super is not called.
        return insets
    }

}
