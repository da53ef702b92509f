/*
 * Shows the profile and settings screen: the user's name and id, voucher counts, and controls for
 * language, location, notifications and night mode. onCreate fills the views once. It then
 * subscribes to the repository and session publishers, so setUpStats runs again whenever
 * favourites, uses, visits or payment state change, and setUpLocationDialog runs again when the
 * location changes. Child screens are started with request codes 1 (GoPayActivity), 2
 * (EditUserActivity) and 3 (SettingsAuthActivity), and onActivityResult branches on those same
 * codes. Language and night-mode changes restart this activity in a cleared task; a night mode
 * travels through the ProfileExtras.ModeChange extra and is applied by the new instance.
 */
package cz.raldaria.eventmobile.activity.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.onesignal.OneSignal

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.activity.payment.GoPayActivity
import cz.raldaria.eventmobile.adapter.voucher.bindOnBackOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.adapter.voucher.permissions
import cz.raldaria.eventmobile.adapter.voucher.toggle
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.PermissionRequest
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.view.dialog.LanguageChangeDialog

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Date
import java.util.Locale

class ProfileActivity : DrawerActivity(R.layout.activity_profile) {

    /**
     * Its name serves as the Intent extra key that recreateActivities writes and onCreate reads.
     */
    enum class ProfileExtras {
        ModeChange
    }

    /*
    *** Activity setup
     */
    override fun initializeLayouts() {
        // The avatar view is added to mAvatarViews before the base initialization runs.
        mAvatarViews.add(findViewById<CircleImageView>(R.id.mProfileAvatar))
        super.initializeLayouts()
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only OK results reach this branch; a cancelled payment is handled separately below.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // GoPay payment
                1 -> {
                    loadUserVouchersData({})
                }
                // Profile edit
                2 -> {
                    setUser()
                }
                // Login
                3 -> {
                    // After a login, the user queue is sent. Only on a successful response are
                    // vouchers reloaded and then the name, buttons and location refreshed. An
                    // unsuccessful response does nothing, and a stream error goes to
                    // handleNetworkError.
                    UserDataManager.afterLoginInitialize(applicationContext)
                    UserDataManager
                        .sendUserQueueObservable(applicationContext)
                        .bindOnBackOutOnMain(this)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.isSuccessful) {
                                loadUserVouchersData({
                                    setUser()
                                    setUserButtons()
                                    checkLocation()
                                })
                            }
                        }, { it.handleNetworkError(applicationContext, {}, null, {}) })
                }
            }
        }

        // Reloading here as well means GoPayActivity triggers a voucher reload whether it returns
        // OK or cancelled.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            loadUserVouchersData({})
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUser()
        setUpStats()

        // The label is picked by index from language_titles, so getLangSelection() must return an
        // index within that array.
        findViewById<Button>(R.id.mLanguageButton).text = resources.getStringArray(R.array.language_titles)[AppData.getLangSelection()]
        findViewById<Button>(R.id.mLanguageButton).setOnClickListener {
            languageDialog.languageChangeDialog.show()
        }

        setUpLocationDialog()
        setUpLocationSetting()

        // The stored state is applied before the listener is attached, so setting the initial
        // value does not write back to AppData or call OneSignal.
        findViewById<SwitchCompat>(R.id.mNotificationSwitchButton).isChecked = AppData.notifications
        findViewById<SwitchCompat>(R.id.mNotificationSwitchButton).setOnCheckedChangeListener { _, newValue ->
            AppData.notifications = newValue
            // The subscription always follows the value just stored, so the two stay in step.
            OneSignal.setSubscription(AppData.notifications)
        }

        findViewById<SwitchCompat>(R.id.mDarkModeSwitchButton).isChecked = AppData.darkMode
        findViewById<SwitchCompat>(R.id.mDarkModeSwitchButton).setOnCheckedChangeListener { _, newValue ->
            AppData.darkMode = newValue
            val mode = if (newValue) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            // The new mode is not applied here; it is passed to the restarted activity, which
            // applies it in onCreate.
            recreateActivities(mode)
        }


        setUserButtons()

        // Each new location value rebuilds the location row, including the button label.
        AppData.locationPublisher
            .bindOutOnMain(this)
            .subscribe({
                setUpLocationDialog()
            })

        // These four streams all rerun setUpStats; their error callbacks do nothing.
        VoucherUseRepository.usedPublisher
            .bindOutOnMain(this)
            .subscribe({ setUpStats() }, { })
        VoucherFavouriteRepository.favouritePublisher
            .bindOutOnMain(this)
            .subscribe({ setUpStats() }, { })
        VoucherVisitedRepository.visitedPublisher
            .bindOutOnMain(this)
            .subscribe({ setUpStats() }, { })
        Session.mPaymentStatePublisher
            .bindOutOnMain(this)
            .subscribe({
                setUpStats()
            }, { })

        // After 1000 ms the night mode from the extras is applied. A restart from a language
        // change carries no extras, so extras is null and nothing happens. If extras exist without
        // the ModeChange key, Bundle.getInt returns 0.
        findViewById<TextView>(R.id.mProfileName).postDelayed({
            val extras = intent.extras
            extras?.let {
                val mode = it.getInt(ProfileExtras.ModeChange.name)
                AppCompatDelegate.setDefaultNightMode(mode)
            }
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        // Marks the profile entry as the active drawer item each time the screen returns to the
        // foreground.
        AppData.activeDrawerItem = R.id.nav_profile
    }

    // Restarts the profile screen in a new task, optionally passing a night mode to apply
    private fun recreateActivities(mode: Int?) {
        val intent = Intent(this, ProfileActivity::class.java)
        // CLEAR_TASK together with NEW_TASK finishes every activity in the task and starts
        // ProfileActivity as the new root. A null mode adds no extra.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        mode?.let { intent.putExtra(ProfileExtras.ModeChange.name, it) }

        startActivity(intent)
    }

    // Re-checks the location setting after the location permission request
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the location request is handled here; every other code goes to the base class.
        if (requestCode == PermissionRequest.Location.code) {
            setUpLocationSetting()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setUpLocationDialog() {
        // The first toggle argument is false when hasUniqueLocationShops() is true and true
        // otherwise; the second is always false.
        if (AppData.hasUniqueLocationShops()) findViewById<LinearLayout>(R.id.mProfileEditLocationSwitch).toggle(false, false)
        else findViewById<LinearLayout>(R.id.mProfileEditLocationSwitch).toggle(true, false)

        // The location titles are copied and then indexed by getLocationPos(AppData.location),
        // which must fall inside location_titles.
        val list: ArrayList<String> = ArrayList()
        resources.getStringArray(R.array.location_titles).forEach { loc ->
            list.add(loc)
        }

        findViewById<Button>(R.id.mLocationButton).text = list[AppData.getLocationPos(AppData.location)]
        findViewById<Button>(R.id.mLocationButton).setOnClickListener {
            selectLocationDialog.locationChangeDialog.show()
        }
    }

    /*
     ***  Page update
     */

    private val languageDialog by lazy {
        // The callback receives the chosen index. The first branch compares it with the current
        // selection, so picking the current language does nothing, even for index 0. Otherwise 1
        // selects "sk" and 0 or any other index selects "cs". For example, with Slovak active,
        // choosing 0 stores "cs", updates the resources and restarts the task without a night
        // mode.
        LanguageChangeDialog(this) { updateLanguageIndex ->
            when (updateLanguageIndex) {
                AppData.getLangSelection() -> {
                    // Do nothing
                }
                0 -> {
                    AppData.language = "cs"
                    updateResources(AppData.language!!)
                    recreateActivities(null)
                }
                1 -> {
                    AppData.language = "sk"
                    updateResources(AppData.language!!)
                    recreateActivities(null)
                }
                else -> {
                    AppData.language = "cs"
                    updateResources(AppData.language!!)
                    recreateActivities(null)
                }
            }
        }
    }

    // Applies the given language to the base context resources
    private fun updateResources(language: String) {
        // Sets both the JVM default locale and the base context's configuration locale. The
        // callers run this before recreateActivities.
        val configuration = baseContext.resources.configuration
        val locale = Locale(language)
        Locale.setDefault(locale)
        configuration.locale = locale
        baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
    }

    fun setUpLocationSetting() {
        // The location row appears only on API 23 and above, and only when neither fine nor coarse
        // location is granted. Below API 23, or if either permission is granted, it stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val profileLocationWrapper = findViewById<LinearLayout>(R.id.mProfileLocationWrapper)
            profileLocationWrapper.visibility = View.VISIBLE
            // The switch requests the permission. The result reaches onRequestPermissionsResult,
            // which calls this method again and hides the row once a permission is granted.
            findViewById<SwitchCompat>(R.id.mLocationSwitchButton).setOnClickListener {
                permissions(PermissionRequest.Location)
            }
        } else {
            val profileLocationWrapper = findViewById<LinearLayout>(R.id.mProfileLocationWrapper)
            profileLocationWrapper.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun setUpStats() {
        // A favourite is counted only if its voucherId is non-null, finds a Voucher in realm, and
        // that voucher isValidInDate now. For example, 3 favourites where one voucher is expired
        // and one id is missing give "1".
        val profileNumberFavourites = findViewById<TextView>(R.id.mProfileNumFavourites)
        val currentDate = Date()

        profileNumberFavourites.text = VoucherFavouriteRepository.findAll(realm)
            .filter {
                val voucher = it.voucherId?.let { id -> realm.where(Voucher::class.java).equalTo("id", id).findFirst() }
                (voucher?.isValidInDate(currentDate) ?: false)
            }
            .size
            .toString()

        Log.e("PAYMENTSTATE", "is ${Session.getPaymentState().type}")
        // Without a purchase, the buy button is shown. Logged-in users go to payment (code 1);
        // others go to login (code 3), whose success path reloads vouchers.
        if (!Session.isPurchased) {
            findViewById<Button>(R.id.mPurchaseVouchersButton).apply {
                setOnClickListener {
                    if (Session.isLoggedIn) {
                        startActivityForResult(Intent(this@ProfileActivity, GoPayActivity::class.java), 1)
                    } else {
                        startActivityForResult(Intent(this@ProfileActivity, SettingsAuthActivity::class.java), 3)
                    }
                }
                // The label is the localized button title followed by a fixed price text.
                text = getString(R.string.title_profile_buy_button) + " 49 Kč"
                visibility = View.VISIBLE
            }
            val profileUsedNum = findViewById<TextView>(R.id.mProfileUsedNum)
            profileUsedNum.text = VoucherVisitedRepository.findAll(realm)
                .filter {
                    // Visited records count only when their value is true and their voucher
                    // resolves and is valid on the current date.
                    it.value && it.voucherId?.let { id -> realm.where(Voucher::class.java).equalTo("id", id).findFirst() }?.isValidInDate(currentDate) ?: false
                }
                .size
                .toString()
            val profileUsedText = findViewById<TextView>(R.id.mProfileUsedText)
            profileUsedText.text = getString(R.string.title_profile_visited_number)
            findViewById<ImageView>(R.id.mProfileUsedIcon).setImageResource(R.drawable.ic_visited)
        } else {
            // After a purchase the buy button is hidden and the counter switches to use records,
            // with its own label and icon.
            findViewById<Button>(R.id.mPurchaseVouchersButton).visibility = View.GONE
            val profileUsedNum = findViewById<TextView>(R.id.mProfileUsedNum)
            profileUsedNum.text = VoucherUseRepository.findAll(realm)
                .filter {
                    it.voucherId?.let { id -> realm.where(Voucher::class.java).equalTo("id", id).findFirst() }?.isValidInDate(currentDate) ?: false
                }
                .size
                .toString()
            val profileUsedText = findViewById<TextView>(R.id.mProfileUsedText)
            profileUsedText.text = getString(R.string.title_profile_for_use)
            findViewById<ImageView>(R.id.mProfileUsedIcon).setImageResource(R.drawable.ic_coupon_cutted)
        }
    }

    private fun setUser() {
        if (Session.isLoggedIn) {
            // The name is shown only when both first and last name are non-empty; otherwise the
            // view is hidden.
            if (Session.firstName.isNullOrEmpty() || Session.lastName.isNullOrEmpty()) {
                val profileName = findViewById<TextView>(R.id.mProfileName)
                profileName.visibility = View.GONE
            } else {
                val mProfileName = findViewById<TextView>(R.id.mProfileName)
                mProfileName.visibility = View.VISIBLE
                mProfileName.text =
                    "${Session.firstName} ${Session.lastName}"
            }
        } else {
            val mProfileName = findViewById<TextView>(R.id.mProfileName)
            mProfileName.text = getString(R.string.title_anonymous_user_profile)
        }

        if (Session.isLoggedIn) {
            val mProfileEmail = findViewById<TextView>(R.id.mProfileEmail)
            // For a logged-in user the email view shows Session.userId; anonymous users get an
            // info string.
            mProfileEmail.text = Session.userId
        } else {
            val mProfileEmail = findViewById<TextView>(R.id.mProfileEmail)
            mProfileEmail.text = getString(R.string.info_anonymous_user)
        }

    }

    @SuppressLint("SetTextI18n")
    private fun setUserButtons() {
        // The edit and logout controls appear only when logged in, and the login control only when
        // logged out. Because this method runs again after a successful login, the buttons swap
        // without a restart.
        if (Session.isLoggedIn) {
            findViewById<Button>(R.id.mProfileEditButton).setOnClickListener {
                // Code 2 makes onActivityResult call setUser when the edit screen returns OK.
                startActivityForResult(
                    Intent(
                        this,
                        EditUserActivity::class.java
                    ), 2
                )
            }

            findViewById<Button>(R.id.mProfileLogoutButton).setOnClickListener {
                Session.logout(applicationContext, this)
            }
            findViewById<LinearLayout>(R.id.mProfileEditButtonWrapper).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mProfileLogoutButtonWrapper).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mProfileLoginButtonWrapper).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.mProfileLoginButtonWrapper).visibility = View.VISIBLE
            findViewById<Button>(R.id.mProfileLoginButton).setOnClickListener {
                // Code 3 leads to the login handling in onActivityResult.
                startActivityForResult(
                    Intent(
                        this,
                        SettingsAuthActivity::class.java
                    ), 3
                )
            }
            findViewById<LinearLayout>(R.id.mProfileEditButtonWrapper).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mProfileLogoutButtonWrapper).visibility = View.GONE
        }
    }
}
