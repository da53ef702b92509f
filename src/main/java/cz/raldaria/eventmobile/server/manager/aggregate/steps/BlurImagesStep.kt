/*
 * Runs VoucherImageBlur's random image generation and turns its integer progress stream into
 * events on the main thread. The value 1000 becomes Success, and any other value becomes a
 * Processing event with that value divided by 100.
 */
package cz.raldaria.eventmobile.server.manager.aggregate.steps

import android.annotation.SuppressLint
import android.content.Context
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep
import cz.raldaria.eventmobile.util.VoucherImageBlur
import io.reactivex.android.schedulers.AndroidSchedulers

class BlurImagesStep(
	private val context: Context,
	bundleMode: Int,
	private val onProcessingStateChanged: (ProcessingEvent) -> Unit): ProcessingStep(bundleMode, null) {

	/**
	 * Built on first access, which happens inside doWork.
	 */
	private val imageBlurer by lazy {
		VoucherImageBlur(context)
	}

	@SuppressLint("CheckResult")
	override fun doWork() {

		disposables.add(
			imageBlurer.progressPublisher
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ progress ->
					// 1000 signals that all images are done
					if (progress == 1000) {
						onProcessingStateChanged(ProcessingEvent(
							null,
							ProcessingState.Success
						))
					} else {
						// For example, 50 gives progress 0.5f and 100 gives 1.0f.
						onProcessingStateChanged(ProcessingEvent(
							null,
							ProcessingState.Processing,
							progress / 100f
						))
					}
				}, {

				})
		)

		imageBlurer.createRandomImageTypes()
	}
}
