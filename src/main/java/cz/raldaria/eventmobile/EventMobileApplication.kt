/*
 * Sets up process-wide services once, when the process starts. Kotpref is initialised before
 * AppData is read. Facebook, Sentry error reporting and OneSignal push are initialised next, and
 * the push subscription and default night mode are set from the stored AppData flags. It also
 * registers DistanceManager. Last, it installs two callbacks on AppConfig for other code to invoke
 * later: one copies a loaded account's terms into AppData, the other performs the logout.
 */
package cz.raldaria.eventmobile

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatDelegate

import com.chibatching.kotpref.Kotpref
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.onesignal.OneSignal

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import cz.raldaria.eventmobile.notification.OneSignalNotificationHandler
import cz.raldaria.eventmobile.preferences.AppConfig
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.distance.DistanceManager

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

/**
 * Sets up what every screen expects: the preferences, the Facebook SDK, error reports, push, the
 * night mode, the distance refresh and the flavour's hooks.
 */
class EventMobileApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Kotpref.init(this)
        FacebookSdk.sdkInitialize(this)
        Sentry.init(AndroidSentryClientFactory(this))

        OneSignal.startInit(this)
            .setNotificationOpenedHandler(OneSignalNotificationHandler(this))
            .init()
        // The push subscription follows the stored notifications setting on every start, not only
        // when that setting changes.
        OneSignal.setSubscription(AppData.notifications)

        AppCompatDelegate.setDefaultNightMode(
            if (AppData.darkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )

        DistanceManager.register()

        // Only the account's terms are copied, each time user data is loaded.
        AppConfig.onUserDataLoaded = { account -> AppData.setUserTerms(account.terms) }
        AppConfig.logoutCallback = { isFacebook, _ ->
            Handler(Looper.getMainLooper()).post {
                if (isFacebook) LoginManager.getInstance().logOut()
                Session.mFinishPublisher.onNext(true)
                startActivity(
                    Intent(this, AuthenticationActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
        }
    }
}
