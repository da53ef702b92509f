/*
 * Maps each incoming location to a one-shot Flowable that runs DistanceCountSubscribe's Realm work
 * on the io scheduler and emits its result on the main thread.
 */
package cz.raldaria.eventmobile.server.manager.distance

import android.location.Location
import android.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object RefreshDistancesFunction : Function<Location, Flowable<Boolean>> {

    override fun apply(location: Location): Flowable<Boolean> {

        // This is logged when flatMap receives the location, before the Realm work starts.
        Log.d(DistanceManager::class.java.name, "Starting to refresh distances")

        return Flowable
                .create(DistanceCountSubscribe(location), BackpressureStrategy.DROP)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
