/*
 * Logs the message of any error that ends the refresh pipeline, using DistanceManager's class name
 * as tag.
 */
package cz.raldaria.eventmobile.server.manager.distance

import android.util.Log

import io.reactivex.functions.Consumer

object DistanceRefreshError : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        Log.e(DistanceManager::class.java.name, throwable.message)
    }

}
