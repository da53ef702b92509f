/*
 * Realm-backed adapter that switches between the query results and a single placeholder row, with
 * no section labels. A State field, set at construction and kept in step with the results by a
 * change listener, chooses the view type and the count. Item rows are created and bound by casting
 * this adapter to CentreShopsAdapter. Loading, empty and error rows all share one default layout.
 */
package cz.raldaria.eventmobile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.shop.CentreShopsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R

import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

abstract class StatedRecyclerAdapter<T : RealmObject>(var inflater: LayoutInflater, results: RealmResults<T>)
    : RealmRecyclerViewAdapter<T, RecyclerView.ViewHolder>(results, true, true) {

    var state: State

    inner class DefaultViewHolder(view: View) : RecyclerView.ViewHolder(view)

    enum class State{
        Item,
        Loading,
        Empty,
        Error
    }

    init {
        state = if (results.isEmpty()) State.Empty else State.Item

        results.addChangeListener { result ->
            when {
                result.isEmpty() -> {
                    state = State.Empty
                }
                // This branch is the complement of the first, so every change sets the state to
                // either Empty or Item.
                !result.isEmpty() -> {
                    state = State.Item
                }
            }
        }

    }

    override fun getItemViewType(position: Int) = when (state){
        State.Loading -> 1000
        State.Empty   -> 1001
        State.Error   -> 1002
        else -> {
            0
        }
    }

    /**
     * Non-Item states give one row, so an empty result shows just the placeholder. Otherwise the
     * count is the size of the results, or zero if they are invalid.
     */
    override fun getItemCount(): Int {
        return if (state != State.Item) {
            1
        } else {
            if (isDataValid) adapterData!!.size else 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1001 -> return DefaultViewHolder (inflater.inflate(R.layout.default_item_view, parent, false))
            1000 -> return DefaultViewHolder (inflater.inflate(R.layout.default_item_view, parent, false))
            1002 -> return DefaultViewHolder (inflater.inflate(R.layout.default_item_view, parent, false))
        }
        return (this as CentreShopsAdapter).ShopItem(LayoutInflater.from(parent.context).inflate(R.layout.item_centre_shop, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (state){
            State.Item -> (this as CentreShopsAdapter).onBindItemViewHolder(holder, position)
            else -> {}
        }
    }

}
