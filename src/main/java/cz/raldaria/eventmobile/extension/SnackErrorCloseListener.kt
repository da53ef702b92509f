/*
 * Click handler that dismisses the snackbar it was built with, whichever view was clicked.
 */
package cz.raldaria.eventmobile.extension

import android.view.View

import com.google.android.material.snackbar.Snackbar

class SnackErrorCloseListener(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(v: View?) {
        snackbar.dismiss()
    }
}
