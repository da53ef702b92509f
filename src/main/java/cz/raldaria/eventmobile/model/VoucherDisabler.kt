/*
 * A single global timer for a used voucher. It is shared state, so at most one countdown counts at
 * a time. start bumps a run counter, and the delayed callback fires only if no newer start has
 * happened and forceStop is not set.
 */
package cz.raldaria.eventmobile.model

import android.os.Handler
import android.os.Looper

import io.reactivex.subjects.PublishSubject

/**
 * Keeps a used voucher disabled for a while, then calls back on the main thread.
 */
object VoucherDisabler {
    var isRunning = false
    var forceStop = false
    // The voucher that the running disabler was started for.
    var voucherId: Int? = null
    val finishedPublisher: PublishSubject<Int> = PublishSubject.create()

    private var run = 0

    /**
     * Calls onFinished after the given seconds, unless forceStop is set or another run starts first.
     */
    fun start(time: Int, onFinished: () -> Unit) {
        // Example: start(5) posts a check for 5000 ms later. If start runs again at 2 s, run
        // becomes 2, so the first check sees 1 and does nothing.
        val thisRun = ++run
        isRunning = true
        forceStop = false
        Handler(Looper.getMainLooper()).postDelayed({
            if (thisRun == run && !forceStop) {
                isRunning = false
                onFinished()
            }
        }, time * 1000L)
    }
}
