/*
 * Runs inside a Realm write transaction and makes the stored VoucherUse rows match a list of used
 * voucher ids, emitting each change on VoucherUseRepository.usedPublisher as (id, flag) before the
 * transaction commits. Ids found among the stored rows are removed from the caller's list, so
 * whatever is left is created afterwards. For example, stored {1 unused, 2} with ids [1, 4] emits
 * (1,true), (2,false), (4,true).
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.VoucherUse
import io.realm.Realm

/**
 * Makes the stored uses match [usedIds]: drops uses not in the list, marks the rest as used
 * and adds the missing ones, publishing every change.
 */
class FetchUsesTransaction(
    private val usedIds: ArrayList<Int>,
    private val realm: Realm
) : Realm.Transaction {

    override fun execute(r: Realm) {
        val uses = VoucherUseRepository.findAll(r)
        uses.forEach { use ->
            if (usedIds.contains(use.voucherId)) {
                // Only a change from false to true is emitted; a row that is already true stays
                // silent.
                if (!use.value) VoucherUseRepository.usedPublisher.onNext(
                    Pair(
                        use.voucherId,
                        true
                    )
                )
                use.value = true
                usedIds.remove(use.voucherId)
            } else {
                VoucherUseRepository.usedPublisher.onNext(
                    Pair(
                        use.voucherId,
                        false
                    )
                )
                use.deleteFromRealm()
            }
        }
        usedIds.forEach { id ->
            val use = VoucherUse()
            use.voucherId = id
            use.value = true
            realm.copyToRealmOrUpdate(use)
            VoucherUseRepository.usedPublisher.onNext(Pair(id, true))
        }
    }
}
