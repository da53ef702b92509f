/*
 * Keeps VoucherUse flags in Realm and announces each change on a shared subject as (voucherId,
 * flag) pairs. Single changes go through changeUse, while fetchUses passes a whole server list to
 * FetchUsesTransaction; both find rows with findById or findAll.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.VoucherUse
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmResults
import kotlin.Pair

object VoucherUseRepository {
    val usedPublisher = PublishSubject.create<Pair<Int,Boolean>>()

    /**
     * Updates the existing row or creates a new one, each in its own transaction. With publish set
     * to false the change is stored but not emitted; the emitted pair is read back from the
     * returned object.
     */
    fun changeUse(realm: Realm, voucherId: Int, value: Boolean, publish : Boolean = true): VoucherUse {
        val voucherUse = findById(realm, voucherId)?.let { use ->
            realm.executeTransaction { use.value = value }
            use
        } ?: run {
            VoucherUse().also { newUse ->
                newUse.voucherId = voucherId
                newUse.value = value
                realm.executeTransaction { realm.copyToRealmOrUpdate(newUse) }
            }
        }

        if (publish)
            usedPublisher.onNext(Pair(voucherUse.voucherId, voucherUse.value))

        return voucherUse
    }

    /**
     * Makes the stored uses match the used voucher ids from the server.
     */
    fun fetchUses(realm: Realm, ids: ArrayList<Int>) = realm.executeTransaction(FetchUsesTransaction(ids, realm))

    fun findAll(realm: Realm): RealmResults<VoucherUse> =
        realm.where(VoucherUse::class.java).findAll()

    fun findById(realm: Realm, voucherId: Int): VoucherUse? =
        realm.where(VoucherUse::class.java).equalTo("voucherId",voucherId).findFirst()
}
