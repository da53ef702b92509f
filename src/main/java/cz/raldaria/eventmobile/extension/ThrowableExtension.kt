/*
 * Routes the throwable from a failed network call to callbacks, chosen by its type and, for HTTP
 * errors, by status code. HttpException codes are matched against HttpStatusCode. 400 and 409 pass
 * the error body on, 401 either logs out or refreshes the token, and the rest fall back to
 * onNetworkError. IOException and unknown throwables also go to onNetworkError, while
 * SecurityException goes to onSecurityError.
 */
package cz.raldaria.eventmobile.extension

import android.content.Context
import android.util.Log

import com.google.gson.GsonBuilder

import cz.raldaria.eventmobile.common.enum_.HttpStatusCode
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.model.ErrorMessage

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.HttpException

fun Throwable.handleNetworkError(
    context: Context,
    retryAction: () -> Unit,
    onErrorBody: ((ResponseBody?) -> Unit)? = null,
    onNetworkError: () -> Unit = {},
    onSecurityError: () -> Unit = {},
    onLogout: (() -> Unit)? = null
) {
    when (this) {
        is HttpException -> {
            // An unmatched code gives null, which only the else branch takes.
            when (HttpStatusCode.values().firstOrNull { code() == it.code }) {
                // 201, 202 and 404 are ignored: no callback runs and retryAction is not invoked.
                HttpStatusCode.CREATED,
                HttpStatusCode.PATCHED,
                HttpStatusCode.ERROR_NOT_FOUND -> Unit
                HttpStatusCode.ERROR_BAD_REQUEST,
                HttpStatusCode.CONFLICT -> if (onErrorBody != null)
                    // Without onErrorBody, these codes are treated like any other network error;
                    // the body passed on may be null when the response is missing.
                    onErrorBody(response()?.errorBody()) else onNetworkError()
                HttpStatusCode.ERROR_UNAUTHORIZED -> {
                    // An empty or missing body is parsed as "", which gives no message.
                    val errorMessage: ErrorMessage? = GsonBuilder().create()
                        .fromJson(response()?.errorBody()?.string().orEmpty(), ErrorMessage::class.java)
                    // Status "9" logs out, using onLogout if given and Session.logout otherwise.
                    // Any other 401, or one without a message, refreshes the token and hands over
                    // retryAction.
                    when (errorMessage?.statusCode) {
                        "9" -> {
                            Log.d("handleNetworkError", "Logging out...")
                            when (onLogout) {
                                null -> Session.logout(context, null)
                                else -> onLogout()
                            }
                        }
                        else -> {
                            Log.d("handleNetworkError", "Token expired, refreshing...")
                            Session.refreshAccessToken(context, retryAction)
                        }
                    }
                }
                else -> {
                    // OK, VOUCHER_CANT_BE_USED, TOO_LONG_SAVE_TIME, ERROR_EVENT_NOT_STARTED and unlisted
                    // codes all end up here.
                    Log.d("handleNetworkError", "HttpException ${code()}: $message")
                    onNetworkError()
                }
            }
        }
        is IOException -> {
            Log.d("handleNetworkError", "IOException $message")
            onNetworkError()
        }
        is SecurityException -> {
            // A SecurityException is logged with its stack trace under the "security" tag before
            // onSecurityError runs.
            Log.d("security", "error", this)
            onSecurityError()
        }
        else -> {
            Log.d("other", "error", this)
            // Any other throwable, including runtime errors unrelated to I/O, is reported as a
            // network error.
            onNetworkError()
        }
    }
}
