/*
 * Base RecyclerView adapter that gives each subclass a CompositeDisposable that can hold Rx
 * subscriptions.
 */
package cz.raldaria.eventmobile.adapter

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable

abstract class RealmRxAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    var mDisposables : CompositeDisposable = CompositeDisposable()

}
