/*
 * LinearLayoutManager that always refuses vertical scrolling; horizontal scrolling keeps the base
 * behaviour.
 */
package cz.raldaria.eventmobile.view.custom

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class NotScrollableLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun canScrollVertically(): Boolean {
        return false
    }

}
