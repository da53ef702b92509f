/*
 * Runs UserQueueRemoveAllTransaction on the caller's Realm, which the caller keeps open and
 * closes.
 */
package cz.raldaria.eventmobile.model.repository

import io.realm.Realm

object UserQueueRepository {

    fun removeAll(realm: Realm) = realm.executeTransaction(UserQueueRemoveAllTransaction)
}
