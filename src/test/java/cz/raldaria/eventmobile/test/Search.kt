/*
 * Drives the toolbar's search widget under Robolectric: the main looper is idled before the menu
 * item's SearchView is read, and idled again after a pause before the query is set.
 */
package cz.raldaria.eventmobile.test

import android.app.Activity
import android.os.Looper
import android.widget.SearchView

import androidx.appcompat.widget.Toolbar

import cz.raldaria.eventmobile.apetitpiknik.R

import org.robolectric.Shadows.shadowOf

/**
 * Types the text into the screen's search box in its toolbar.
 */
fun Activity.typeInSearch(text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val search = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.event_search_button).actionView as SearchView
    // The search box's first text is only recorded; typing comes later.
    Thread.sleep(800)
    shadowOf(Looper.getMainLooper()).idle()
    // false sets the text in the box without submitting it.
    search.setQuery(text, false)
}
