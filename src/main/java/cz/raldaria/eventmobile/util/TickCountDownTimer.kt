/*
 * Forwards each tick's remaining milliseconds to CountDownHandler.tickPublisher, then sends 0 when
 * the countdown finishes.
 */
package cz.raldaria.eventmobile.util

import android.os.CountDownTimer

class TickCountDownTimer(startValue: Long, offset: Long, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        CountDownHandler.tickPublisher.onNext(millisUntilFinished)
    }

    override fun onFinish() {
        CountDownHandler.tickPublisher.onNext(0L)
    }
}
