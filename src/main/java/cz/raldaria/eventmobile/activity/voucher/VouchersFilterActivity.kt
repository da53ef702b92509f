/*
 * Lets the user edit voucher filter settings (favourites, visited, used and gift switches, a sort
 * order and a set of countries) and hands them back to the screen that opened it. onCreate loads a
 * FilterContainer from the saved state or the launching intent before the base class is created.
 * initializeLayouts then shows its values and attaches listeners that write each change straight
 * into it and raise stateFlag. Leaving through back or the toolbar up arrow returns the container
 * and stateFlag with RESULT_OK.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.adapter.voucher.toggle
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.preferences.AppData

class VouchersFilterActivity : BaseActivity(R.layout.activity_vouchers_filter) {

    /**
     * Edited in place by every listener below; serialised to a bundle on save and to the result
     * intent on exit.
     */
    lateinit var filterContainer: VouchersActivity.FilterContainer
    /**
     * Becomes true once any control changes the filter, or when the screen is rebuilt from saved
     * state. The caller receives it under Extras.State.
     */
    var stateFlag = false

    override fun initializeLayouts()
    {
        // Each switch's checked state is set before its listener is attached, so the initial
        // values do not raise stateFlag.
        findViewById<SwitchCompat>(R.id.mFavouritesSwitch).isChecked = filterContainer.favorites
        findViewById<SwitchCompat>(R.id.mFavouritesSwitch).setOnCheckedChangeListener { _, isChecked ->
            stateFlag = true
            filterContainer.favorites = isChecked
        }
        findViewById<SwitchCompat>(R.id.mVisitedSwitch).isChecked = filterContainer.visited
        findViewById<SwitchCompat>(R.id.mVisitedSwitch).setOnCheckedChangeListener { _, isChecked ->
            stateFlag = true
            filterContainer.visited = isChecked
        }
        findViewById<SwitchCompat>(R.id.mUsedSwitch).isChecked = filterContainer.used
        findViewById<SwitchCompat>(R.id.mUsedSwitch).setOnCheckedChangeListener { _, isChecked ->
            stateFlag = true
            filterContainer.used = isChecked
        }
        findViewById<SwitchCompat>(R.id.mGiftSwitch).isChecked = filterContainer.gift
        findViewById<SwitchCompat>(R.id.mGiftSwitch).setOnCheckedChangeListener { _, isChecked ->
            stateFlag = true
            filterContainer.gift = isChecked
        }

        // Each radio button's tag must spell an Order constant. Otherwise valueOf throws
        // IllegalArgumentException.
        for (index in 0..findViewById<RadioGroup>(R.id.mOrdering).childCount) {
            if (findViewById<RadioGroup>(R.id.mOrdering).getChildAt(index) is AppCompatRadioButton) {
                with(findViewById<RadioGroup>(R.id.mOrdering).getChildAt(index) as RadioButton) {
                    if (filterContainer.order == VouchersActivity.FilterContainer.Order.valueOf(tag.toString())) {
                        isChecked = true
                    }
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            stateFlag = true
                            filterContainer.order = VouchersActivity.FilterContainer.Order.valueOf(tag.toString())

                        }
                    }
                }
            }
        }


        // The location section is hidden when AppData reports unique location shops.
        findViewById<TextView>(R.id.locationTitle).toggle(!AppData.hasUniqueLocationShops(), false)
        findViewById<LinearLayout>(R.id.mLocation).toggle(!AppData.hasUniqueLocationShops(), false)
        for (index in 0..findViewById<LinearLayout>(R.id.mLocation).childCount) {
            if (findViewById<LinearLayout>(R.id.mLocation).getChildAt(index) is AppCompatCheckBox) {
                with(findViewById<LinearLayout>(R.id.mLocation).getChildAt(index) as CheckBox) {
                    // The box starts checked if its tag's Country is already in the container. As
                    // with the radio buttons, a tag that names no constant throws.
                    isChecked = filterContainer.countries.contains(VouchersActivity.FilterContainer.Country.valueOf(tag.toString()))
                    setOnCheckedChangeListener { _, isChecked ->
                        stateFlag = true
                        if (isChecked) {
                            filterContainer.countries.add(VouchersActivity.FilterContainer.Country.valueOf(tag.toString()))
                        } else {
                            filterContainer.countries.remove(VouchersActivity.FilterContainer.Country.valueOf(tag.toString()))
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset on every creation, so a restore only counts as a change through the branch below.
        stateFlag = false
        filterContainer = if (savedInstanceState != null) {
            // A rebuilt screen may already hold edits made before the rebuild, so it is treated as
            // changed.
            stateFlag = true
            VouchersActivity.FilterContainer.fromData(savedInstanceState)
        } else {
            VouchersActivity.FilterContainer.fromData(intent)
        }

        // The container is assigned first, so anything the base class runs during creation can
        // read it.
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        with(Intent()) {
            // Exits with RESULT_OK even if nothing changed. The caller checks the State extra to
            // tell.
            putExtra(Extras.State.name, stateFlag)
            filterContainer.toIntent(this)
            setResult(Activity.RESULT_OK, this)
        }

        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow takes the same path as back, so both return the same result.
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }


    override fun onSaveInstanceState(outState: Bundle)
    {
        // Stores the current filter so that onCreate can rebuild it from savedInstanceState.
        filterContainer.toBundle(outState)
        super.onSaveInstanceState(outState)
    }

    enum class Extras {
        State
    }
}
