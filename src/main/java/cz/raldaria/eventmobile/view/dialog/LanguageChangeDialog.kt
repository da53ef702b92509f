/*
 * Offers the titles from language_titles as a tappable list and passes the tapped position to
 * onLanguageSelected.
 */
package cz.raldaria.eventmobile.view.dialog

import android.app.AlertDialog
import android.content.DialogInterface

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.apetitpiknik.R

class LanguageChangeDialog(val mActivity: BaseActivity, onLanguageSelected: (which: Int) -> Unit)   {

    /**
     * Created on first access; which is the index into language_titles. The dialog stays
     * cancelable, and a cancel does not call the callback.
     */
    val languageChangeDialog by lazy {
        val items: MutableList<CharSequence> = mutableListOf()
        items.addAll(this.mActivity.resources.getStringArray(R.array.language_titles))

        AlertDialog.Builder(this.mActivity)
                .setTitle(this.mActivity.getString(R.string.title_language_chose))
                .setItems(items.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
                    onLanguageSelected(which)
                })
                .create()
    }
}
