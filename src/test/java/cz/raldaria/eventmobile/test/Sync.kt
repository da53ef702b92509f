/*
 * Runs the sync screen's AggregateStep from a test. The step's callback records each state it
 * reports, and the main looper is pumped until that state is Success or Error. The step's
 * subscriptions are then disposed, and the test asserts Success.
 */
package cz.raldaria.eventmobile.test

import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep.ProcessingState
import cz.raldaria.eventmobile.server.manager.aggregate.steps.AggregateStep

import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/**
 * The event's data from the replacement server, stored as the sync screen's first step stores it.
 */
fun syncEvent() {
    var state: ProcessingState? = null
    val step = AggregateStep(RuntimeEnvironment.getApplication(), 9) { state = it.state }
    step.doWork()
    waitFor("the sync") { state == ProcessingState.Success || state == ProcessingState.Error }
    step.disposables.dispose()
    assertEquals(ProcessingState.Success, state)
}
