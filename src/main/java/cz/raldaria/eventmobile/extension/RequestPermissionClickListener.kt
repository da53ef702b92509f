/*
 * A dialog click listener that runs the given permission-request callback on any button.
 */
package cz.raldaria.eventmobile.extension

import android.content.DialogInterface

class RequestPermissionClickListener(private val requestPermission: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, index: Int) {
        requestPermission()
    }
}
