/*
 * Base for screens that have a navigation drawer. initializeLayouts wires the toolbar and drawer
 * toggle, fills the profile row from Session, and builds the menu from the MenuItem records stored
 * in Realm. A tapped menu item is recorded as the active drawer item, then mapped through
 * menuIntent to a screen, which opens after the drawer closes. Two dialogs are created lazily and
 * shared with subclasses. The location dialog stores, publishes and uploads the chosen country.
 * The purchase dialog turns a chosen payment value into the sign-in, unlock or payment screen.
 */
package cz.raldaria.eventmobile.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.raldaria.eventmobile.activity.payment.GoPayActivity
import cz.raldaria.eventmobile.activity.payment.MagazineUnlockActivity
import cz.raldaria.eventmobile.activity.settings.ProfileActivity
import cz.raldaria.eventmobile.activity.settings.SettingsAuthActivity
import cz.raldaria.eventmobile.activity.shop.NearbyShopsActivity
import cz.raldaria.eventmobile.activity.shop.ShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.activity.web.WebViewActivity
import cz.raldaria.eventmobile.adapter.menu.MenuItemOrderComparator
import cz.raldaria.eventmobile.adapter.menu.MenuItemsAdapter
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.realm.Handler
import cz.raldaria.eventmobile.model.realm.MenuItem
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.view.custom.ResponsiveActionDrawerToggle
import cz.raldaria.eventmobile.view.dialog.LocationChangeDialog
import cz.raldaria.eventmobile.view.dialog.PurchaseDialog

/**
 * A screen with the navigation drawer: the profile row with the avatar, and the event's menu items.
 */
@SuppressLint("Registered")
open class DrawerActivity(@LayoutRes layoutRes: Int) : BaseActivity(layoutRes) {

    /**
     * Every view in this list gets each new avatar. initializeLayouts adds the drawer's own
     * avatar, and other code can add more views to this public list.
     */
    val mAvatarViews = mutableListOf<ImageView>()
    /**
     * Null until initializeLayouts has run.
     */
    var mDrawerToggle: ResponsiveActionDrawerToggle? = null

    /**
     * The chosen country is stored, announced and sent to the server.
     */
    val selectLocationDialog by lazy {
        LocationChangeDialog(this) { which ->
            AppData.setLocationPos(which)
            AppData.locationPublisher.onNext(true)
            // sendUserDataChange may return null, in which case nothing is sent; results and
            // errors are both ignored by the empty subscriber.
            UserDataManager.sendUserDataChange(this, null)?.bindOnBackOutOnMain(this)?.subscribe({}, {})
        }
    }

    /**
     * Built on first use. Each value from the dialog's publisher first dismisses the dialog and
     * then chooses a screen.
     */
    private val mPurchaseDialog by lazy {
        PurchaseDialog(this).also { dialog ->
            dialog.purchasePublisher.bindOutOnMain(this).subscribe { value ->
                dialog.purchaseDialog.dismiss()
                when {
                    // A signed-out user always goes to sign-in, and the extra records whether
                    // unlock was chosen: UNLOCK gives true, BUY gives false. A signed-in user goes
                    // to the magazine unlock for UNLOCK and to GoPay for anything else.
                    !Session.isLoggedIn -> startActivity(Intent(this, SettingsAuthActivity::class.java)
                        .putExtra(SettingsAuthActivity.Extras.Unlock.name, value == Handler.PaymentValue.UNLOCK))
                    value == Handler.PaymentValue.UNLOCK -> startActivity(Intent(this, MagazineUnlockActivity::class.java))
                    else -> startActivity(Intent(this, GoPayActivity::class.java))
                }
            }
        }
    }

    fun getPurchaseDialog(): PurchaseDialog = mPurchaseDialog

    /**
     * Asks for the country when the event has shops in both and none is chosen yet.
     */
    fun checkLocation() {
        // The dialog is shown only when no country is stored yet and the event has both Czech and
        // Slovak shops; with shops in just one country, nothing is asked.
        if (AppData.location == null && AppData.hasCzShops && AppData.hasSvkShops) {
            selectLocationDialog.locationChangeDialog.show()
        }
    }

    override fun initializeLayouts() {
        mToolbar = findViewById(R.id.toolbar)
        // The toolbar is optional: without one, no support action bar is set.
        mToolbar?.let { delegate.setSupportActionBar(it) }
        mCoordinationLayout = findViewById(R.id.coordinator_layout)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        mDrawerToggle = ResponsiveActionDrawerToggle(supportActionBar, this, drawer, mToolbar, R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(mDrawerToggle!!)
        // syncState makes the toggle's icon match the drawer's current open or closed state.
        mDrawerToggle!!.syncState()

        // Null name parts are dropped before joining, so a user with only a first name shows just
        // that name with no trailing space.
        findViewById<TextView>(R.id.mDrawerUserName).text =
            if (Session.isLoggedIn) listOfNotNull(Session.firstName, Session.lastName).joinToString(" ")
            else getString(R.string.title_anonymous_user_profile)
        findViewById<View>(R.id.nav_profile).apply {
            // The row is highlighted when the last drawer item the user chose was the profile row.
            isSelected = AppData.activeDrawerItem == R.id.nav_profile
            setOnClickListener { open(drawer, Intent(this@DrawerActivity, ProfileActivity::class.java)) }
        }

        mAvatarViews.add(findViewById(R.id.mDrawerAvatar))
        showAvatar(Session.avatar)
        // Later avatar changes reach every registered view, on the main thread, until the
        // activity's lifecycle ends.
        Session.mAvatarPublisher.bindOutOnMain(this).subscribe { showAvatar(it) }

        // The sorted result is copied into an ArrayList before it goes to the adapter.
        val items = ArrayList(realm.where(MenuItem::class.java).findAll().sortedWith(MenuItemOrderComparator()))
        val adapter = MenuItemsAdapter(this, items)
        adapter.actionPublisher.bindOutOnMain(this).subscribe { action ->
            AppData.activeDrawerItem = action.item.id
            // The active item is stored even when the item opens nothing, which happens when its
            // handler is missing or of an unknown type.
            menuIntent(action.item)?.let { open(drawer, it) }
        }
        findViewById<RecyclerView>(R.id.mDrawerMenuRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@DrawerActivity)
            this.adapter = adapter
        }
    }

    private fun showAvatar(avatar: String?) {
        if (avatar == null) return
        mAvatarViews.forEach { Glide.with(this).load(avatar).into(it) }
    }

    private fun open(drawer: DrawerLayout, intent: Intent) {
        // The drawer is closed before the new screen starts.
        drawer.closeDrawers()
        startActivity(intent)
    }

    /**
     * What a menu item opens, by its handler.
     */
    private fun menuIntent(item: MenuItem): Intent? {
        val handler = item.handler ?: return null
        // The stored type string is matched against each Type's value. An unknown string matches
        // nothing, so no intent is returned.
        return when (Handler.Type.values().firstOrNull { it.value == handler.type }) {
            // A missing handler value is passed on as -1.
            Handler.Type.WebView -> WebViewActivity.startingIntentFromService(this, null, handler.value ?: -1)
            Handler.Type.VouchersList -> Intent(this, VouchersActivity::class.java).also {
                // Only the Favorites value adds the favourites filter; All or any other value
                // opens the unfiltered list.
                if (handler.value == Handler.VouchersListValue.Favorites.value) {
                    VouchersActivity.FilterContainer().apply { favorites = true }.toIntent(it)
                }
            }
            Handler.Type.NearbyShops -> Intent(this, NearbyShopsActivity::class.java)
            Handler.Type.Contact -> Intent(this, ShopsActivity::class.java)
            null -> null
        }
    }
}
