/*
 * Exercises UserDataManager with a freshly signed-in account. It covers periodic posting of the
 * UserQueue, offline ticks, rows queued during a post, loading user data and payment state, and
 * refreshing an expired token. It also checks MapsManager travel times. signIn replaces the
 * computation scheduler with a TestScheduler, so the queue timer moves only when a test calls
 * advanceTimeBy. restoreSchedulers resets the plugins after each test, so later tests get the real
 * schedulers back.
 */
package cz.raldaria.eventmobile.server.manager

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager

import com.google.android.gms.maps.model.LatLng

import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.repository.UserQueueRepository
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.maps.MapsManager
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.signedIn
import cz.raldaria.eventmobile.test.waitFor

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm

import okhttp3.ResponseBody.Companion.toResponseBody

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import retrofit2.HttpException
import retrofit2.Response

import stubserver.ReplacementServer

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserDataTest {

    @get:Rule
    val appState = AppState()

    private val server = ReplacementServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val realm = Realm.getDefaultInstance()
    /**
     * Work scheduled on this clock waits until the test advances its virtual time.
     */
    private val clock = TestScheduler()
    private lateinit var email: String

    @Before
    fun signIn() {
        AppData.eventId = server.eventId()
        email = signedIn(server)
        // The handler takes effect whenever Schedulers.computation() is read, so it must be in
        // place before afterLoginInitialize sets up the timer.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // The timer is subscribed on the io scheduler: at once, so that the clock moves it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun restoreSchedulers() = RxJavaPlugins.reset()

    private fun queue() = realm.where(UserQueue::class.java).findAll()

    @Test
    fun theQueueIsPostedThenClearedAndKeptWhileOffline() {
        UserDataManager.afterLoginInitialize(context)
        // Queues one FAVORITE row for voucher 2.
        VoucherFavouriteRepository.changeFavourite(realm, 2, true, false)

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the network can be restored after the offline tick.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        // With no active network, a minute of virtual time passes and the row stays queued.
        assertEquals(1, queue().size)

        connectivity.setActiveNetworkInfo(network)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        // The post goes over the network to the server, so the test polls until the queue is
        // empty.
        waitFor("the queue to be sent") { queue().isEmpty() }
        val sent = UserDataManager.loadUserVouchersData(context)!!.blockingFirst()
        assertNotNull(sent)
        // Reading the user data back shows the server received favourite 2.
        assertEquals(true, VoucherFavouriteRepository.findById(realm, 2)?.value)
    }

    @Test
    fun aRowQueuedWhileThePostIsInFlightStaysForTheNextOne() {
        VoucherFavouriteRepository.changeFavourite(realm, 2, true, false)
        // The post is prepared while only the favourite row exists. The visited row for voucher 3
        // is queued after it.
        val post = UserDataManager.sendUserQueueObservable(context)
        VoucherVisitedRepository.changeVisited(realm, 3, true, false)
        assertTrue(post.blockingFirst().isSuccessful)
        // removeAll takes only rows covered by the post just sent, so row 3 stays for the next
        // one.
        UserQueueRepository.removeAll(realm)
        assertEquals(listOf(3), queue().map { it.voucherId })
    }

    @Test
    fun aFailedLoadLeavesTheQueueToBeSentOnTheNextTick() {
        UserDataManager.afterLoginInitialize(context)
        server.expireAccessTokens()
        var refused = false
        // The expired token makes this load fail. The error callback is the only signal awaited.
        UserDataManager.loadUserVouchersData(context)!!.subscribe({}, { refused = true })
        waitFor("the refused load") { refused }
        var refreshed = false
        Session.refreshAccessToken(context) { refreshed = true }
        waitFor("the refresh") { refreshed }

        // After the refused load and a refresh, the timer still posts the queue on the next tick.
        VoucherFavouriteRepository.changeFavourite(realm, 2, true, false)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor("the queue to be sent") { queue().isEmpty() }
    }

    @Test
    fun theUsersDataAndPaymentStateLoad() {
        UserDataManager.loadUserVouchersData(context)!!.blockingFirst()
        // A new account starts unpaid, and a load after markPaid turns it to PAID.
        assertEquals(PaymentState.NOT_PAID, Session.getPaymentState())

        server.markPaid(email)
        UserDataManager.loadUserVouchersData(context)!!.blockingFirst()
        assertEquals(PaymentState.PAID, Session.getPaymentState())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() {
        val expired = Session.accessToken
        server.expireAccessTokens()
        var retried = false
        // handleNetworkError refreshes the expired token, then calls the retry callback, which is
        // all this waits for.
        UserDataManager.loadUserVouchersData(context)!!.subscribe({}, { it.handleNetworkError(context, { retried = true }) })
        waitFor("the refresh") { retried }
        assertNotEquals(expired, Session.accessToken)
        assertNotNull(UserDataManager.loadUserVouchersData(context)!!.blockingFirst())
    }

    @Test
    fun anUnauthorizedAnswerWithoutABodyRefreshesTheToken() {
        val expired = Session.accessToken
        server.expireAccessTokens()
        var retried = false
        // A 401 with an empty body and no media type is enough to trigger the refresh.
        HttpException(Response.error<Any>(401, "".toResponseBody(null))).handleNetworkError(context, { retried = true })
        waitFor("the refresh") { retried }
        assertNotEquals(expired, Session.accessToken)
    }

    @Test
    fun travelTimesComeFromTheDistanceMatrix() {
        val here = Location("").apply { latitude = 50.0875; longitude = 14.4213 }
        var times: List<Any?>? = null
        // The callback receives walking, driving and transit times as text, and the shortest as a
        // Long. The last argument is the error callback, which the test ignores.
        MapsManager.loadTimes(context, LatLng(50.0755, 14.4378), here, { walking, driving, transit, shortest ->
            times = listOf(walking, driving, transit, shortest)
        }, {})
        waitFor("the travel times") { times != null }
        assertTrue(times!!.take(3).all { it is String && it.isNotEmpty() })
        assertTrue((times!![3] as Long) > 0)
    }
}
