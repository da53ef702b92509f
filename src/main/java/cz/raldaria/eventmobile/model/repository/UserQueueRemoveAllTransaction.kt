package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.UserQueue

import io.realm.Realm

object UserQueueRemoveAllTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Both deletes share one transaction, so both queues are cleared or neither is.
        UserQueue.findAll(realm, UserQueue.Type.VISITED).deleteAllFromRealm()
        UserQueue.findAll(realm, UserQueue.Type.FAVORITE).deleteAllFromRealm()
    }
}
