/*
 * When invoked as a (Snackbar) -> Unit, styles a snackbar as a success: a close action that
 * dismisses it, white action and message text, and the success background colour.
 */
package cz.raldaria.eventmobile.extension

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

import cz.raldaria.eventmobile.apetitpiknik.R

class SnackSuccessConfigurer(val context: Context) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        snackbar.setAction(R.string.action_close, SnackSuccessCloseListener(snackbar))
        val actionColor = context.resources.getColor(R.color.white)
        // Assumes the snackbar's first child is its SnackbarContentLayout; the cast throws for any
        // other layout.
        val snack = (snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout
        snack.actionView.setTextColor(actionColor)
        snackbar.view.setBackgroundColor(context.resources.getColor(R.color.eventSuccess))
        (snackbar.view.findViewById<TextView>(R.id.snackbar_text))!!.setTextColor(context.resources.getColor(R.color.white))
    }
}
