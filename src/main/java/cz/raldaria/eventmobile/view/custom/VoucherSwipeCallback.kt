/*
 * Swipe-only ItemTouchHelper callback for voucher rows. While a row is swiped, it paints a colored
 * background and an icon in the uncovered area. When the swipe completes, it passes the row to
 * onSwipeRight or onSwipeLeft. Other holder types get neither drawing nor callbacks.
 */
package cz.raldaria.eventmobile.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.adapter.voucher.drawColoredBackground
import cz.raldaria.eventmobile.adapter.voucher.drawColoredVectorIcon
import cz.raldaria.eventmobile.apetitpiknik.R

/**
 * Drag directions are 0, so dragging is off; swipe directions combine RIGHT, LEFT and END.
 */
class VoucherSwipeCallback(val context: Context, val onSwipeRight: (RecyclerView.ViewHolder) -> Unit, val onSwipeLeft: (RecyclerView.ViewHolder) -> Unit) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT or ItemTouchHelper.END) {

    private var p = Paint()


    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (viewHolder is VoucherItemsAdapter.VoucherItemHolder) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                val itemView = viewHolder.itemView

                if (dX > 0) {

                    //swipe right

                    //draw coloredBkg
                    val iconSpace = (itemView.bottom.toFloat() - itemView.top) / 3
                    c.drawColoredBackground(context, p, R.color.eventFavourite, itemView.left, itemView.top, dX, itemView.bottom)
                    c.drawColoredVectorIcon(context, R.drawable.ic_favourite, R.color.white, iconSpace.toInt(), iconSpace.toInt(), itemView.left + iconSpace, itemView.top + iconSpace)

                } else{

                    //swipe left
                    val iconSpace = (itemView.bottom.toFloat() - itemView.top) / 3
                    // dX is negative here, so the fill runs from right + dX to the right edge and
                    // grows with the swipe.
                    c.drawColoredBackground(context, p, R.color.eventSuccess, itemView.right + dX, itemView.top, itemView.right, itemView.bottom)
                    // The icon ends one iconSpace before the right edge; for a 90 px row it starts
                    // 60 px in from that edge.
                    c.drawColoredVectorIcon(context, R.drawable.ic_visited, R.color.white, iconSpace.toInt(), iconSpace.toInt(), itemView.right - (2 *iconSpace), itemView.top + iconSpace)

                }

            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if(viewHolder is VoucherItemsAdapter.VoucherItemHolder){
            // Any direction other than RIGHT, including LEFT and END, goes to onSwipeLeft.
            if(direction == ItemTouchHelper.RIGHT) onSwipeRight(viewHolder)
            else onSwipeLeft(viewHolder)
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

}
