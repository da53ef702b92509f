/*
 * Sends the queued user data after the login setup and maps the reply to a single event on the
 * main thread. A successful response gives Success. A failed response has its error body parsed as
 * an ErrorMessage to choose between logging out and refreshing the token. An error in the stream
 * itself is passed on as an Error event carrying that throwable.
 */
package cz.raldaria.eventmobile.server.manager.aggregate.steps

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.manager.aggregate.ProcessingStep
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.ErrorMessage
import io.reactivex.android.schedulers.AndroidSchedulers

class UserDataSendStep(
	private val context: Context,
	bundleMode: Int,
	private val onProcessingStateChanged: (ProcessingEvent) -> Unit): ProcessingStep(bundleMode, null) {

	@SuppressLint("CheckResult")
	override fun doWork() {
		UserDataManager.afterLoginInitialize(context)
		disposables.add(
			UserDataManager.sendUserQueueObservable(context)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ response ->
					if (response.isSuccessful) {
						onProcessingStateChanged(ProcessingEvent(
							null,
							ProcessingState.Success)
						)
					} else {
						val json = response.errorBody()?.string() ?: ""

						json.let {
							val gson = GsonBuilder().create()
							val errCode: ErrorMessage? = gson.fromJson(json, ErrorMessage::class.java)
							// Status "9" logs the user out and ends the step with Error. Any other
							// code, or none, refreshes the token instead.
							if (errCode?.statusCode == "9") {
								// Session.logout returns before the Error event is sent, so the
								// callback runs after the logout.
								Log.e("handleNetworkError", "Logging out...")
								Session.logout(context)
								onProcessingStateChanged(ProcessingEvent(
									null,
									ProcessingState.Error,
									0f,
									Throwable("error in response, logged out")
								))
							} else {
								Log.e("handleNetworkError", "Token expired, refreshing...")
								// Even after a refresh the step ends with Error; the event is sent
								// from the refresh callback, so it arrives only once that callback
								// runs.
								Session.refreshAccessToken(context) {
									onProcessingStateChanged(ProcessingEvent(
										null,
										ProcessingState.Error,
										0f,
										Throwable("Token refreshed")
									))
								}
							}
						}
					}
				}, { error ->
					//Error
					onProcessingStateChanged(ProcessingEvent(
						null,
						ProcessingState.Error,
						0f,
						error
					))
				})
		)
	}
}
