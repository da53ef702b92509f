/*
 * Logs the combined lookup's error with its stack trace, then runs the caller's error callback.
 */
package cz.raldaria.eventmobile.server.manager.maps

import android.util.Log
import io.reactivex.functions.Consumer

class TimesErrorConsumer(
    private val onLoadError: () -> Unit
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("Distances", "error retrieving distances!!", t)
        onLoadError()
    }

}
