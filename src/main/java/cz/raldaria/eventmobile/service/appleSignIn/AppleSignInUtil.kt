/*
 * Holds the sign-in settings and opens the web dialog. show attaches the callback to a new
 * SignInWebViewDialogFragment, which loads configuration.authorizationUrl and watches for
 * configuration.redirectUri.
 */
package cz.raldaria.eventmobile.service.appleSignIn

import android.net.Uri

import androidx.fragment.app.FragmentManager

/**
 * Sign in with Apple through Apple's web page in a dialog.
 */
object AppleSignInUtil {

    class Configuration(
        val clientId: String,
        val redirectUri: String,
        val scope: String
    ) {
        /**
         * Rebuilt on each read; response_mode query puts the result in the redirect's query
         * string, where the dialog reads code or error.
         */
        val authorizationUrl: String
            get() = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("response_mode", "query")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", scope)
                .build().toString()
    }

    val configuration = Configuration(
        clientId = "cz.raldaria.eventmobile.apetitpiknik.signin",
        redirectUri = "https://app.auth-service.example/account/apple/redirect",
        scope = "name email"
    )

    /**
     * Each call shows a new dialog, whose callback receives exactly one result.
     */
    fun show(fragmentManager: FragmentManager, callback: (SignInWithAppleResult) -> Unit) {
        SignInWebViewDialogFragment().also { it.callback = callback }
            .show(fragmentManager, "SignInWebViewDialogFragment")
    }
}
