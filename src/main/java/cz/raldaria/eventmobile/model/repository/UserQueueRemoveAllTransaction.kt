package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager

import io.realm.Realm

object UserQueueRemoveAllTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Both deletes share one transaction, so both queues are cleared or neither is. Only the
        // rows that the last post carried go; rows queued since then stay.
        UserQueue.findAll(realm, UserQueue.Type.VISITED).filter { it.id <= UserDataManager.sentQueueMaxId }.forEach { it.deleteFromRealm() }
        UserQueue.findAll(realm, UserQueue.Type.FAVORITE).filter { it.id <= UserDataManager.sentQueueMaxId }.forEach { it.deleteFromRealm() }
    }
}
