/*
 * Activity base that, after layout inflation, looks up a toolbar view, installs it as the support
 * action bar if one exists, and stores the coordinator layout.
 */
package cz.raldaria.eventmobile.activity

import androidx.annotation.LayoutRes

import cz.raldaria.eventmobile.apetitpiknik.R

open class ToolbarActivity(@LayoutRes layoutResId: Int) : BaseActivity(layoutResId) {


    override fun initializeLayouts() {
        mToolbar = findViewById(R.id.toolbar)

        mToolbar?.let { delegate.setSupportActionBar(it) }

        mCoordinationLayout = findViewById(R.id.coordinator_layout)
    }
}
