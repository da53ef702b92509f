/*
 * Unpacks a Times result into the caller's callback, keeping the walking, driving, transit and
 * minimum-seconds order of its fields.
 */
package cz.raldaria.eventmobile.server.manager.maps

import io.reactivex.functions.Consumer

class TimesSuccessConsumer(private val onDataLoaded: (distanceWalking: String?,
                                                      distanceDriving: String?, distanceTransit: String?,
                                                      minSecs: Long?) -> Unit) : Consumer<MapsManager.Times> {
    override fun accept(t: MapsManager.Times) {
        onDataLoaded(t.walking, t.driving, t.transit, t.minSecs)
    }

}
