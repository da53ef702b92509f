package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.VoucherVisited
import io.realm.Realm

/**
 * Makes the stored visits match [visitedIds]: drops visits not in the list, marks the rest as
 * visited and adds the missing ones, publishing every change.
 */
class FetchVisitsTransaction(
    private val visitedIds: ArrayList<Int>,
    private val realm: Realm
) : Realm.Transaction {

    override fun execute(r: Realm) {
        val visits = VoucherVisitedRepository.findAll(r)
        visits.forEach { visit ->
            if(visitedIds.contains(visit.voucherId)) {
                // Only a change from unvisited to visited is published.
                if (!visit.value) VoucherVisitedRepository.visitedPublisher.onNext(Pair(visit.voucherId, true))
                visit.value = true

                // Matched ids leave the caller's list so the loop below creates only missing
                // visits; a duplicated id stays and is written and published again.
                visitedIds.remove(visit.voucherId)
            } else {
                // Published before deletion, since a deleted object's fields can no longer be
                // read.
                VoucherVisitedRepository.visitedPublisher.onNext(Pair(visit.voucherId, false))
                visit.deleteFromRealm()
            }
        }
        visitedIds.forEach { id ->
            val visit = VoucherVisited()
            visit.voucherId = id
            visit.value = true
            realm.copyToRealmOrUpdate(visit)
            VoucherVisitedRepository.visitedPublisher.onNext(Pair(id, true))
        }
    }
}
