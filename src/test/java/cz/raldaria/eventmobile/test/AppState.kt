package cz.raldaria.eventmobile.test

import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import io.realm.Realm
import org.junit.rules.ExternalResource

/**
 * A fresh install for each test: the preferences objects and the store outlive one test in
 * Robolectric's sandbox, so both are emptied before it.
 */
class AppState : ExternalResource() {
    override fun before() {
        Session.clear()
        AppData.clear()
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }
}
