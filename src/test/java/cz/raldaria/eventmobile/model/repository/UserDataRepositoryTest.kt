/*
 * Tests the Realm repositories for the user's own voucher state (uses, favourites, visits) and the
 * UserQueue of changes waiting to be posted. Each test starts from an empty store. store writes
 * fixtures with copyToRealmOrUpdate, so a repeated primary key replaces the earlier row. The tests
 * pin down three rules: a fetched use list is authoritative, a reset clears only user rows, and
 * queue keys and removal depend on the ids already present.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.Banner
import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.realm.VoucherFavourite
import cz.raldaria.eventmobile.model.realm.VoucherUse
import cz.raldaria.eventmobile.model.realm.VoucherVisited
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDataRepositoryTest {

    private val realm = Realm.getDefaultInstance()

    @Before
    fun clear() = realm.executeTransaction { it.deleteAll() }

    private fun store(vararg objects: io.realm.RealmModel) =
        realm.executeTransaction { r -> objects.forEach { r.copyToRealmOrUpdate(it) } }

    @Test
    fun fetchedUsesReplaceTheStoredOnesAndPublishEachChange() {
        store(VoucherUse().apply { voucherId = 1; value = false }, VoucherUse().apply { voucherId = 2 })
        // Subscribed before fetchUses, so every pair the fetch publishes is recorded.
        val published = VoucherUseRepository.usedPublisher.test()

        // Use 1 stays and becomes true, use 2 is missing from the fetched list and is removed, and
        // use 3 is added as true. The published pairs follow that order: (1, true), (2, false),
        // (3, true).
        VoucherUseRepository.fetchUses(realm, arrayListOf(1, 3))

        assertEquals(listOf(1, 3), VoucherUseRepository.findAll(realm).map { it.voucherId }.sorted())
        assertTrue(VoucherUseRepository.findAll(realm).all { it.value })
        published.assertValues(Pair(1, true), Pair(2, false), Pair(3, true))
    }

    @Test
    fun changeUseUpdatesTheStoredRowOrAddsOne() {
        // No row exists yet for voucher 5, so this call creates one with value false.
        VoucherUseRepository.changeUse(realm, 5, false)
        assertEquals(false, VoucherUseRepository.findById(realm, 5)!!.value)

        // The second call updates the same row instead of adding another, so the count stays 1.
        VoucherUseRepository.changeUse(realm, 5, true)
        assertEquals(1, VoucherUseRepository.findAll(realm).size)
        assertEquals(true, VoucherUseRepository.findById(realm, 5)!!.value)
    }

    @Test
    fun resetUserDataClearsOnlyTheUsersOwnRows() {
        store(
            VoucherFavourite().apply { voucherId = 1 },
            VoucherVisited().apply { voucherId = 1 },
            VoucherUse().apply { voucherId = 1 },
            Banner().apply { id = 4 }
        )

        realm.executeTransaction(ResetUserDataTransaction)

        assertTrue(realm.where(VoucherFavourite::class.java).findAll().isEmpty())
        assertTrue(realm.where(VoucherVisited::class.java).findAll().isEmpty())
        assertNull(VoucherUseRepository.findById(realm, 1))
        // The Banner is event data, not user data, so the reset leaves it.
        assertEquals(1, realm.where(Banner::class.java).findAll().size)
    }

    @Test
    fun userQueueKeysFollowTheHighestAndRemoveAllTakesTheSentRowsOfBothQueues() {
        // An empty queue starts its keys at 1.
        assertEquals(1, UserQueue.getNextKey(realm))
        store(
            UserQueue().apply { id = 7; _dataType = UserQueue.Type.FAVORITE.ordinal },
            UserQueue().apply { id = 5; _dataType = UserQueue.Type.FAVORITE.ordinal },
            UserQueue().apply { id = 3; _dataType = UserQueue.Type.VISITED.ordinal }
        )
        // The next key is the highest id plus one (7 + 1), not the row count plus one (which would
        // be 4).
        assertEquals(8, UserQueue.getNextKey(realm))
        assertEquals(1, UserQueue.findAll(realm, UserQueue.Type.VISITED).size)

        // The last post carried the rows up to 5; row 7 was queued after it.
        UserDataManager.sentQueueMaxId = 5
        UserQueueRepository.removeAll(realm)

        // Favourite 5 and visited 3 are both at or below 5, so both go, whatever their queue type.
        assertEquals(listOf(7), realm.where(UserQueue::class.java).findAll().map { it.id })
    }
}
