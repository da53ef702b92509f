/*
 * The three ends of a sign-in: an authorization code, an error, or the user closing the dialog.
 */
package cz.raldaria.eventmobile.service.appleSignIn

sealed class SignInWithAppleResult {
    class Success(val authorizationCode: String) : SignInWithAppleResult()
    class Failure(val error: Throwable) : SignInWithAppleResult()
    object Cancel : SignInWithAppleResult()
}
