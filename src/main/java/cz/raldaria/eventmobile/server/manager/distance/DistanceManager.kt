/*
 * Keeps one app-wide pipeline that turns each location pushed into latestLocation into a distance
 * refresh. Results arrive on the main thread at DistanceRefreshSuccess or DistanceRefreshError.
 * Locations pushed before register or after unregister are not processed.
 */
package cz.raldaria.eventmobile.server.manager.distance

import android.location.Location
import android.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

object DistanceManager {

    @JvmField
    val mDoneSubject = PublishSubject.create<Boolean>()

    @JvmField
    val latestLocation = PublishSubject.create<Location>()


    @JvmField
    var mIntervalDisposable: Disposable? = null

    @JvmStatic
    val isRegistered: Boolean
        get() = mIntervalDisposable != null && mIntervalDisposable?.isDisposed == false

    @JvmStatic
    fun register() {
        Log.d(this::class.java.name, "Registering distances manager")

        mIntervalDisposable = latestLocation
                .toFlowable(BackpressureStrategy.DROP)
                .flatMap(RefreshDistancesFunction)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DistanceRefreshSuccess, DistanceRefreshError)
    }

    @JvmStatic
    fun unregister() {
        mIntervalDisposable?.dispose()
    }
}
