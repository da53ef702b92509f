/*
 * A shared dialog click listener that dismisses the dialog on any button.
 */
package cz.raldaria.eventmobile.extension

import android.content.DialogInterface

object OpenSimpleDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
