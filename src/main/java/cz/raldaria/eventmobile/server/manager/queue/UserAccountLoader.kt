/*
 * Applies a freshly fetched account to app state: copies avatar and names into Session, publishes
 * the avatar when it is not null, notifies AppConfig, reopens queue sending and re-emits the same
 * account as a one-item observable.
 */
package cz.raldaria.eventmobile.server.manager.queue

import cz.raldaria.eventmobile.preferences.AppConfig
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

import io.reactivex.functions.Function
import io.reactivex.internal.operators.observable.ObservableJust

object UserAccountLoader : Function<UserInfoModel, ObservableJust<UserInfoModel>> {

    override fun apply(account: UserInfoModel): ObservableJust<UserInfoModel> {
        Session.avatar = account.avatar
        if (account.avatar != null)
            Session.mAvatarPublisher.onNext(account.avatar)
        Session.firstName = account.firstName
        Session.lastName = account.lastName
        AppConfig.onUserDataLoaded(account)
        // Ends the pause that loadUserVouchersData sets when its request starts.
        UserDataManager.canSendQueue = true
        return ObservableJust(account)
    }

}
