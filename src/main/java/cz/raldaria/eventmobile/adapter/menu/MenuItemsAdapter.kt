/*
 * Shows menu items as icon-and-text rows in a RecyclerView and reports taps through an Rx subject.
 * onCreateViewHolder inflates each row into a MenuItemHolder, and onBindViewHolder fills that
 * holder from the vouchers list at the given position. A tap on a row emits an ActionData holding
 * OnClick and the bound item on actionPublisher, so screens subscribe to it instead of passing in
 * a callback.
 */
package cz.raldaria.eventmobile.adapter.menu

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.show
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.MenuItem

import io.reactivex.subjects.PublishSubject

class MenuItemsAdapter(context: Context, val vouchers: ArrayList<MenuItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class Action { OnClick }

    /**
     * A PublishSubject does not replay, so subscribers only see taps made after they subscribed.
     */
    val actionPublisher = PublishSubject.create<ActionData>()

    override fun getItemCount() = vouchers.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates MenuItemHolder.
        val holder = holder as MenuItemHolder
        val item = vouchers[position]

        val imageUrl = item.symbol
        // Rows are recycled, so the icon is shown again here after an earlier item without a
        // symbol hid it.
        if (imageUrl != null) {
            holder.iconView.show()
            Glide
                .with(holder.wrapper)
                .load(imageUrl)
                .into(holder.iconView)
        }
        else holder.iconView.hide(true)
        holder.textView.text = item.name
        // The listener is replaced on every bind, so a recycled row reports the item it currently
        // shows.
        holder.wrapper.setOnClickListener { actionPublisher.onNext(ActionData(Action.OnClick, item)) }
        Log.e("HOLDER", "bound item ${item.id} - ${item.name}")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_menu, parent, false)
        return MenuItemHolder(view)
    }

    data class ActionData(val action: Action, val item: MenuItem)

    class MenuItemHolder(val wrapper: View) : RecyclerView.ViewHolder(wrapper) {

        val iconView: ImageView = wrapper.findViewById(R.id.menuItemImage)
        val textView: TextView = wrapper.findViewById(R.id.menuItemText)

    }
}
