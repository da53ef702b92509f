/*
 * Polls a condition for up to the given number of seconds, idling Robolectric's main looper before
 * each check and sleeping 20 ms between checks; on timeout the test fails, naming what it waited
 * for.
 */
package cz.raldaria.eventmobile.test

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds; background work (the app's Rx schedulers, the
 * replacement server) goes on meanwhile.
 */
fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
