/*
 * A JUnit rule that gives every test the state of a fresh install. Before each test it gives the
 * device an id and media info for the video player, then empties Session, AppData and the default
 * Realm. After the test it empties only the preferences. The store is left for the next test's own
 * before to clear.
 */
package cz.raldaria.eventmobile.test

import android.provider.Settings

import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import io.realm.Realm
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A fresh install on a device for each test: the preferences objects and the store outlive one
 * test in Robolectric's sandbox, so both are emptied before it, and the preferences after it too,
 * before the next test's Application reads them (the night mode).
 */
class AppState : ExternalResource() {
    override fun before() {
        // A device has an id; the sign-in requests carry it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789")
        // and plays the app's videos (a second each).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Session.clear()
        AppData.clear()
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    override fun after() {
        Session.clear()
        AppData.clear()
    }
}
