/*
 * Base for one unit of background work: a subclass starts it in doWork and reports progress to its
 * caller as ProcessingEvent values, keeping its Rx subscriptions in disposables.
 */
package cz.raldaria.eventmobile.server.manager.aggregate

import io.reactivex.disposables.CompositeDisposable

abstract class ProcessingStep(bundleMode: Int = 1, input: ProcessingInput? = null) {

    /**
     * Subclasses add their stream subscriptions here.
     */
    val disposables = CompositeDisposable()

    enum class ProcessingState {
        Initialized,
        Processing,
        Success,
        Error
    }

    data class ProcessingEvent(
        val text: String? = null,
        val state: ProcessingState = ProcessingState.Initialized,
        val progress: Float = 0f,
        val throwable: Throwable? = null,
        val output: ProcessingOutput? = null
    )

    class ProcessingInput
    class ProcessingOutput

    abstract fun doWork()
}
