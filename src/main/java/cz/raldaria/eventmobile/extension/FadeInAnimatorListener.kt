/*
 * Sets the wrapped view to VISIBLE only once the animation ends, so it stays hidden while running.
 */
package cz.raldaria.eventmobile.extension

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeInAnimatorListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.VISIBLE
    }
}
