/*
 * Stores the user's favourite flag per voucher, queues each change as a UserQueue row, and can
 * announce it on favouritePublisher. changeFavourite uses separate transactions on the caller's
 * Realm, first for the flag and then for the queue row, so the flag can be stored even if queuing
 * fails. findById and findAll only read.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.realm.VoucherFavourite
import cz.raldaria.eventmobile.preferences.Session
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmResults
import kotlin.Pair

object VoucherFavouriteRepository {
    /**
     * Emits (voucherId, value) only when changeFavourite is called with publish true; as a
     * PublishSubject it reaches only the observers subscribed at that moment.
     */
    val favouritePublisher = PublishSubject.create<Pair<Int, Boolean>>()

    /**
     * Like changeVisited: stores the value and queues it for the server.
     */
    fun changeFavourite(realm: Realm, voucherId: Int, value: Boolean, publish: Boolean): VoucherFavourite {
        val voucherFavourite = findById(realm, voucherId)?.let { favourite ->
            realm.executeTransaction { favourite.value = value }
            favourite
        } ?: run {
            // When no record exists, the unmanaged object built here is returned, not its stored
            // copy.
            VoucherFavourite().also { newFavourite ->
                newFavourite.voucherId = voucherId
                newFavourite.value = value
                realm.executeTransaction { realm.copyToRealmOrUpdate(newFavourite) }
            }
        }

        // A queue row is added on every call, even when the value did not change, with ON for true
        // and OFF for false.
        UserQueue().also { userQueue ->
            userQueue.id = UserQueue.getNextKey(realm)
            userQueue.state = if (value) UserQueue.State.ON else UserQueue.State.OFF
            userQueue._dataType = UserQueue.Type.FAVORITE.ordinal
            userQueue.voucherId = voucherId
            userQueue.user = Session.userId
            realm.executeTransaction { r -> r.copyToRealmOrUpdate(userQueue) }
        }

        if (publish)
            favouritePublisher.onNext(Pair(voucherFavourite.voucherId, voucherFavourite.value))
        return voucherFavourite
    }

    fun fetchFavourites(realm: Realm, likes: ArrayList<Int>) = realm.executeTransaction(FetchFavouritesTransaction(likes, realm))

    /**
     * The vouchers marked as favourite now; one taken back keeps its record with value false.
     */
    fun findAll(realm: Realm): RealmResults<VoucherFavourite> =
        realm.where(VoucherFavourite::class.java).equalTo("value", true).findAll()

    fun findById(realm: Realm, voucherId: Int): VoucherFavourite? =
        realm.where(VoucherFavourite::class.java).equalTo("voucherId", voucherId).findFirst()
}
