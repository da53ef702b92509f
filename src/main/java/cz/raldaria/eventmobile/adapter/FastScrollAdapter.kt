/*
 * Base list adapter over an in-memory ArrayList that also gives section labels to a fast-scroll
 * RecyclerView. RecyclerView's create, bind and section-name callbacks are forwarded to abstract
 * typed hooks that subclasses implement. Item count and lookup read the shared data list directly.
 */
package cz.raldaria.eventmobile.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

abstract class FastScrollAdapter<T>(val data: ArrayList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    override fun getItemCount(): Int = data.count()

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 until data size.
     */
    fun getItem(position: Int) = data[position]

    abstract fun getTypeSectionName(position: Int) : String

    override fun getSectionName(position: Int) = getTypeSectionName(position)

    abstract fun onBindTypeViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindTypeViewHolder(holder, position)
    }

    abstract fun onCreateTypeViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = onCreateTypeViewHolder(parent, viewType)

}
