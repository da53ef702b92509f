/*
 * Sets the wrapped view to GONE only once the animation ends, so it stays visible while running.
 */
package cz.raldaria.eventmobile.extension

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeOutAnimatorListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
