/*
 * Bridges AggregateManager's shared progress stream to a callback. It subscribes first, turning
 * each item into a ProcessingEvent on the main thread with its text, progress and throwable copied
 * and its AggregateState mapped to the ProcessingState of the same name. It then sets the
 * manager's context, last known location and generation date before starting it with the login
 * flag.
 */
package cz.raldaria.eventmobile.server.manager.aggregate.steps

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import cz.raldaria.eventmobile.common.getLastKnownLocation
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep
import io.reactivex.android.schedulers.AndroidSchedulers

class AggregateStep(
	private val context: Context,
	bundleMode: Int,
	private val onProcessingStateChanged: (ProcessingEvent) -> Unit
): ProcessingStep(bundleMode, null) {

	@SuppressLint("CheckResult")
	override fun doWork() {
		// Errors in the stream itself are only logged, so the callback gets no Error event for
		// them.
		disposables.add(
			AggregateManager.mProgressPublisher
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ data ->
					onProcessingStateChanged(
						ProcessingEvent(
							data.text,
							when (data.state) {
								AggregateManager.AggregateState.Initialized -> ProcessingState.Initialized
								AggregateManager.AggregateState.Processing -> ProcessingState.Processing
								AggregateManager.AggregateState.Success -> ProcessingState.Success
								AggregateManager.AggregateState.Error -> ProcessingState.Error
							},
							data.progress,
							data.throwable
						)
					)
				}, { error ->
					Log.e("aggregateStep", "error", error)
				})
		)

		// These are shared static fields of the manager, so each step that runs overwrites the
		// values left by the previous one.
		AggregateManager.mContext = context
		AggregateManager.mLocation = getLastKnownLocation(context)
		AggregateManager.setGenerationDate(AppData.lastUpdate)
		AggregateManager.start(Session.isLoggedIn)
	}
}
