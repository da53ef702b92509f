/*
 * Handles a tap on a OneSignal push. The push's extra data is saved in AppData, and the chosen
 * screen is opened as the root of a new task, clearing whatever task was open, either straight
 * into the sync screen or through the splash.
 */
package cz.raldaria.eventmobile.notification

import android.content.Context
import android.content.Intent

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

import cz.raldaria.eventmobile.activity.SplashActivity
import cz.raldaria.eventmobile.activity.auth.AggregateActivity
import cz.raldaria.eventmobile.preferences.AppData

/**
 * Keeps what an opened push points at (its type and id) for the sync screen, then opens the app.
 */
class OneSignalNotificationHandler(private val context: Context) : OneSignal.NotificationOpenedHandler {

    enum class Type(val value: String) {
        Magazine("magazine"),
        Vouchers("voucher")
    }

    override fun notificationOpened(result: OSNotificationOpenResult) {
        val data = result.notification?.payload?.additionalData
        // optString gives an empty string for a missing key, which becomes null here, and optInt
        // gives 0. So {"type":"voucher"} without an id stores type voucher and value 0.
        AppData.notificationType = data?.optString("type")?.takeIf { it.isNotEmpty() }
        AppData.notificationValue = data?.optInt("id") ?: 0
        // The sync screen routes the push; the splash opens it only on a first run or signed out.
        context.startActivity(
            Intent(context, if (SplashActivity.opensContent()) AggregateActivity::class.java else SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
