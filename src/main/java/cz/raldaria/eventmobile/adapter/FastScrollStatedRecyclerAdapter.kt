/*
 * Realm-backed adapter that shows either the live query results or a single placeholder row, and
 * gives fast-scroll section labels. A State field, set at construction and kept in step by a
 * change listener on the results, decides the view type and the item count. Row creation, binding
 * and section names cast this adapter to ShopsAdapter, so they only work when the concrete adapter
 * is one.
 */
package cz.raldaria.eventmobile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import cz.raldaria.eventmobile.adapter.shop.ShopsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R

import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

abstract class FastScrollStatedRecyclerAdapter<T : RealmObject>(var inflater: LayoutInflater, results: RealmResults<T>)
    : RealmRecyclerViewAdapter<T, RecyclerView.ViewHolder>(results, true, true), FastScrollRecyclerView.SectionedAdapter {

    /**
     * The shown code only assigns Empty or Item, so Loading and Error need an assignment from
     * outside this class.
     */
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

        // Realm change notifications rerun this, so state follows the results as rows are added or
        // removed.
        results.addChangeListener { result ->
            state = if (result.isEmpty()) State.Empty else State.Item
        }
    }

    override fun getItemViewType(position: Int) = when (state){
        State.Loading -> 1000
        State.Empty -> 1001
        State.Error -> 1002
        else -> 0
    }

    override fun getItemCount(): Int {
        return if (state != State.Item) {
            1
        } else {
            // In the Item state the rows come from the Realm results, or there are none if the
            // results are no longer valid.
            if (isDataValid) adapterData!!.size else 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Empty, loading and item rows use the view holders of ShopsAdapter
        when (viewType) {
            1001 -> return (this as ShopsAdapter).EmptyViewHolder(inflater.inflate(R.layout.placeholder, parent, false))
            1000 -> return (this as ShopsAdapter).LoaderViewHolder(inflater.inflate(R.layout.loader, parent, false))
            1002 -> return DefaultViewHolder (inflater.inflate(R.layout.default_item_view, parent, false))
        }
        return (this as ShopsAdapter).BranchOfficeItem(LayoutInflater.from(parent.context).inflate(R.layout.item_shop, parent, false))
    }

    /**
     * The label is the first character of the item's name, or empty when the item or its name is
     * null.
     */
    override fun getSectionName(position: Int): String = (this as ShopsAdapter).getItem(position)?.name?.take(1) ?: ""

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (state){
            State.Item -> (this as ShopsAdapter).onBindItemViewHolder(holder, position)
            else -> {}
        }
    }

}
