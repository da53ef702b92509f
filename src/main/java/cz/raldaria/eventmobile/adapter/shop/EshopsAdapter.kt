/*
 * Shows e-shops as rows with a name and a web address by implementing FastScrollAdapter's
 * type-level create, bind and section-name hooks. Each row is a BranchOfficeItem inflated from the
 * e-shop layout, and a tap passes the shop's address to onItemClick.
 */
package cz.raldaria.eventmobile.adapter.shop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.FastScrollAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Shop

class EshopsAdapter(
        shops: ArrayList<Shop>,
        private val onItemClick: (String?) -> Unit
)
    : FastScrollAdapter<Shop>(shops) {

    inner class BranchOfficeItem(val wrapper: View)
        : RecyclerView.ViewHolder(wrapper) {

        val name = wrapper.findViewById<TextView>(R.id.eShopName)!!
        val link = wrapper.findViewById<TextView>(R.id.eShopAddres)!!
    }

    override fun onCreateTypeViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_eshop, parent, false)
        return BranchOfficeItem(view)
    }

    override fun onBindTypeViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val shop = data[position]

        if (holder is BranchOfficeItem) {

            holder.name.text = shop.name
            // The label prefers www over link, while the click prefers link over www, so a shop
            // with both shows one address and opens the other.
            holder.link.text = shop.www ?: shop.link ?: ""
            holder.wrapper.setOnClickListener { onItemClick(shop.link ?: shop.www) }
        }
    }

    override fun getTypeSectionName(position: Int): String {
        // The fast-scroll section is the name's first character, for example "Bistro" gives "B";
        // the name must be non-null and non-empty.
        return data[position].name!!.substring(0, 1)
    }

}
