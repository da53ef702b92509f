/*
 * Stores VoucherVisited flags in Realm and emits their changes on visitedPublisher. Each single
 * change also records a UserQueue entry for the current session user. changeVisited handles one
 * voucher, while fetchVisits replaces the whole set from a server list through
 * FetchVisitsTransaction, which adds no queue entries.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.realm.VoucherVisited
import cz.raldaria.eventmobile.preferences.Session
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmResults
import kotlin.Pair

object VoucherVisitedRepository {
    val visitedPublisher = PublishSubject.create<Pair<Int,Boolean>>()

    /**
     * Unlike changeUse, publish has no default, and a queue entry is written even when the value
     * did not change.
     */
    fun changeVisited(realm: Realm, voucherId: Int, value: Boolean, publish : Boolean): VoucherVisited {
        val voucherVisited = findById(realm, voucherId)?.let { visit ->
            realm.executeTransaction { visit.value = value }
            visit
        } ?: run {
            VoucherVisited().also { newVisited ->
                newVisited.voucherId = voucherId
                newVisited.value = value
                realm.executeTransaction { realm.copyToRealmOrUpdate(newVisited) }
            }
        }

        // The entry is written in a separate transaction after the flag. Its state is ON for true
        // and OFF for false, and its key comes from UserQueue.getNextKey, read before that write.
        UserQueue().also { userQueue ->
            userQueue.id = UserQueue.getNextKey(realm)
            userQueue.state = if (value) UserQueue.State.ON else UserQueue.State.OFF
            userQueue._dataType = UserQueue.Type.VISITED.ordinal
            userQueue.voucherId = voucherId
            userQueue.user = Session.userId
            realm.executeTransaction { r -> r.copyToRealmOrUpdate(userQueue) }
        }

        if(publish)
            visitedPublisher.onNext(Pair(voucherVisited.voucherId, voucherVisited.value))
        return voucherVisited
    }

    fun fetchVisits(realm: Realm, ids: ArrayList<Int>) = realm.executeTransaction(FetchVisitsTransaction(ids, realm))

    fun findAll(realm: Realm): RealmResults<VoucherVisited> =
        realm.where(VoucherVisited::class.java).findAll()

    fun findById(realm: Realm, voucherId: Int): VoucherVisited? =
        realm.where(VoucherVisited::class.java).equalTo("voucherId",voucherId).findFirst()
}
