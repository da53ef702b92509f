package cz.raldaria.eventmobile.preferences

import android.app.Activity

import cz.raldaria.eventmobile.server.model.user.UserInfoModel

/**
 * What the flavour does at points the shared code can't decide; the Application sets both at start.
 */
object AppConfig {

    /**
     * Called on a timer thread after the local session is cleared.
     */
    var logoutCallback: (isFacebook: Boolean, activity: Activity?) -> Unit = { _, _ -> }

    /**
     * Called on a worker thread with the account that /account/me answered.
     */
    var onUserDataLoaded: (UserInfoModel) -> Unit = {}
}
