/*
 * Runs the app's aggregate sync against the replacement server and checks what lands in AppData
 * and Realm. It covers a full first sync, a later sync that applies only changed items, an event
 * id change, and distances computed once a location arrives. Every test uses the sync helper,
 * which runs one AggregateStep, waits for it to reach Success or Error, and returns its final
 * event. Later syncs build on the state the earlier sync in the same test left in the store.
 */
package cz.raldaria.eventmobile.server.manager

import com.google.gson.JsonParser

import cz.raldaria.eventmobile.exception.EventIdMismatchException
import android.location.Location

import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.server.manager.distance.DistanceManager
import cz.raldaria.eventmobile.server.manager.distance.toLocation
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep.ProcessingEvent
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep.ProcessingState
import cz.raldaria.eventmobile.server.manager.aggregate.steps.AggregateStep
import cz.raldaria.eventmobile.test.AppState
import cz.raldaria.eventmobile.test.waitFor

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubserver.ReplacementServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    @get:Rule
    val appState = AppState()

    private val server = ReplacementServer.start()
    private val realm = Realm.getDefaultInstance()

    /**
     * The step reports its progress through the callback. doWork can return before the sync ends,
     * so the helper polls until a Success or Error event has arrived and returns the last event
     * recorded.
     */
    private fun sync(): ProcessingEvent {
        val events = mutableListOf<ProcessingEvent>()
        AggregateStep(RuntimeEnvironment.getApplication(), 9) { events += it }.doWork()
        waitFor("the sync") { events.any { it.state == ProcessingState.Success || it.state == ProcessingState.Error } }
        return events.last()
    }

    @Test
    fun aFullSyncStoresTheEvent() {
        assertEquals(ProcessingState.Success, sync().state)

        assertEquals(server.eventId(), AppData.eventId)
        assertEquals(server.generationDate(), AppData.lastUpdate)
        assertTrue(realm.where(Voucher::class.java).findAll().isNotEmpty())
        // After a full sync, every shop is linked to its provider.
        assertTrue(realm.where(Shop::class.java).findAll().all { it.provider != null })
    }

    @Test
    fun aLaterSyncAppliesOnlyWhatChangedSince() {
        sync()
        // A local edit to voucher 1. If the second sync rewrote all vouchers, it would be lost.
        realm.executeTransaction { realm.where(Voucher::class.java).equalTo("id", 1).findFirst()!!.name = "kept" }
        val vouchers = JsonParser.parseString(File("stubs/server/event.json").readText()).asJsonObject["vouchers"].asJsonArray
        // Copies voucher 9 from the stub event data, renames it and pushes it to the server as a
        // changed item. deepCopy keeps the parsed array untouched.
        val changed = vouchers.map { it.asJsonObject }.first { it["id"].asInt == 9 }.deepCopy()
        changed.addProperty("name", "Dezert k obědu")
        server.updateItem("vouchers", changed.toString())

        assertEquals(ProcessingState.Success, sync().state)
        assertEquals("Dezert k obědu", realm.where(Voucher::class.java).equalTo("id", 9).findFirst()!!.name)
        assertEquals("kept", realm.where(Voucher::class.java).equalTo("id", 1).findFirst()!!.name)
        // The stored generation date advances with each sync, so the next sync asks only for
        // changes after it.
        assertEquals(server.generationDate(), AppData.lastUpdate)
    }

    @Test
    fun anotherEventIdEndsTheSyncWithTheNewId() {
        sync()
        val eventId = server.eventId()
        // Raising the server's event id by one makes the next sync end in Error. Its throwable
        // carries the new id.
        server.changeEventId(eventId + 1)
        try {
            val error = sync().throwable
            assertTrue(error is EventIdMismatchException)
            assertEquals(eventId + 1, (error as EventIdMismatchException).newId)
        } finally {
            // Restored in finally, so the server is left as the test found it even when an
            // assertion fails.
            server.changeEventId(eventId)
        }
    }

    @Test
    fun aNewLocationGivesTheShopsAndVouchersTheirDistances() {
        sync()
        val here = Location("").apply { latitude = 50.0875; longitude = 14.4213 }
        // Subscribed before the location is pushed, so the completion signal isn't missed.
        val done = DistanceManager.mDoneSubject.test()
        DistanceManager.latestLocation.onNext(here)
        waitFor("the distances") { done.valueCount() > 0 }

        val shop = realm.where(Shop::class.java).equalTo("type", "branchoffice").findFirst()!!
        // The stored distance is Location.distanceTo in metres, truncated by toInt, from the
        // pushed location to the shop's position.
        assertEquals(here.distanceTo(shop.position!!.toLocation()).toInt(), shop.distance)
        val voucher = realm.where(Voucher::class.java).equalTo("shopObjects.id", shop.id).findFirst()!!
        // A voucher sold at this shop gets a distance no greater than the shop's own.
        assertTrue(voucher.distance!! <= shop.distance!!)
    }
}
