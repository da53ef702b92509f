/*
 * Handles each refresh result on the main thread: true is forwarded to mDoneSubject so that
 * listeners learn distances changed, and false is only logged.
 */
package cz.raldaria.eventmobile.server.manager.distance

import android.util.Log

import io.reactivex.functions.Consumer

object DistanceRefreshSuccess : Consumer<Boolean> {

    @Throws(Exception::class)
    override fun accept(success: Boolean) {
        if (success) {
            DistanceManager.mDoneSubject.onNext(true)
            Log.d(DistanceManager::class.java.name, "Distances successfully refreshed")
        } else {
            Log.d(DistanceManager::class.java.name, "Distances not refreshed")
        }
    }

}
