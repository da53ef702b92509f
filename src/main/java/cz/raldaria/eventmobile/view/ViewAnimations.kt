/*
 * A View extension that drives layoutParams.height with a ValueAnimator; the callbacks run when
 * the animator starts and ends.
 */
package cz.raldaria.eventmobile.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

/**
 * Animates the view's height from one value to another over the duration (ms).
 */
fun View.animateHeightChange(from: Int, to: Int, onStart: () -> Unit, onEnd: () -> Unit, duration: Long) {
    ValueAnimator.ofInt(from, to).apply {
        this.duration = duration
        addUpdateListener {
            // Reassigning layoutParams makes the view request a new layout, so each step's height
            // is applied; onEnd also runs when the animation is cancelled.
            layoutParams = layoutParams.also { params -> params.height = it.animatedValue as Int }
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) = onStart()
            override fun onAnimationEnd(animation: Animator) = onEnd()
        })
        start()
    }
}
