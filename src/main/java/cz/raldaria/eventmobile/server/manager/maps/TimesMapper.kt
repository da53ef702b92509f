/*
 * Combines the three per-mode second counts from the zipped lookups into formatted strings plus
 * the smallest count, for MapsManager.loadTimes.
 */
package cz.raldaria.eventmobile.server.manager.maps

import android.util.Log
import io.reactivex.functions.Function

object TimesMapper : Function<Array<Any?>, MapsManager.Times> {
    override fun apply(t: Array<Any?>): MapsManager.Times {
        Log.e("MODELS", t.toString())

        // Slots follow zip order: walking, driving, transit. A -1 from an empty response formats
        // as "" and, being the smallest, becomes minSecs.
        val walking: Long? = t[0] as Long?
        val driving: Long? = t[1] as Long?
        val transit: Long? = t[2] as Long?

        val minSecs = List(t.size) { t[it] as Long? }.filterNotNull().minOrNull()

        return MapsManager.Times(
            walking?.let { MapsManager.formatTime(MapsManager.numSecondsToTime(walking)) },
            driving?.let { MapsManager.formatTime(MapsManager.numSecondsToTime(driving)) },
            transit?.let { MapsManager.formatTime(MapsManager.numSecondsToTime(transit)) },
            minSecs
        )
    }
}
