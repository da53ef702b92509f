/*
 * Offers the titles from location_titles as a tappable list and passes the tapped index to
 * onLocationSelected.
 */
package cz.raldaria.eventmobile.view.dialog

import android.app.AlertDialog
import android.content.DialogInterface

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R

class LocationChangeDialog(val mActivity: BaseActivity, onLocationSelected: (which: Int) -> Unit)   {

    /**
     * Built once on first access. With setCancelable(false), back presses and outside taps don't
     * close it, so the user has to pick an item.
     */
    val locationChangeDialog by lazy {
        val items: MutableList<CharSequence> = mutableListOf()
        items.addAll(this.mActivity.resources.getStringArray(R.array.location_titles))

        AlertDialog.Builder(this.mActivity)
                .setTitle(this.mActivity.getString(R.string.title_location_chose))
                .setItems(items.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
                    onLocationSelected(which)
                })
                .setCancelable(false)
                .create()
    }
}
