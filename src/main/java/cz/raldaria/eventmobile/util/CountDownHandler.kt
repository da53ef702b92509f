package cz.raldaria.eventmobile.util

import android.os.CountDownTimer

import io.reactivex.subjects.PublishSubject

object CountDownHandler {

    /**
     * Process-wide single timer slot, shared by every caller.
     */
    var timer: CountDownTimer? = null

    /**
     * PublishSubject does not replay, so late subscribers miss earlier ticks.
     */
    val tickPublisher: PublishSubject<Long> = PublishSubject.create()

    /**
     * A timer that publishes the remaining milliseconds every interval.
     */
    fun createTimer(millisInFuture: Long, interval: Long): CountDownTimer =
        TickCountDownTimer(millisInFuture, 0, millisInFuture, interval)
}
