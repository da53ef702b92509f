/*
 * A dialog whose only view is a WebView on the authorization page. Pages load normally until a URL
 * starts with the redirect URI. Then handleUrl turns that URL's query into a result and closes the
 * dialog. Every path reports through finish, which lets only the first result reach callback.
 */
package cz.raldaria.eventmobile.service.appleSignIn

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.DialogFragment

/**
 * Shows Apple's sign-in page and hands the code from the redirect to the callback.
 */
class SignInWebViewDialogFragment : DialogFragment() {

    var callback: ((SignInWithAppleResult) -> Unit)? = null

    /**
     * Set by the first result, so the Cancel sent from onDismiss after a redirect is ignored.
     */
    private var finished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading the redirect itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleUrl(request.url)
            }
            loadUrl(AppleSignInUtil.configuration.authorizationUrl)
        }

    /**
     * True when the URL is the redirect, which ends the sign-in.
     */
    fun handleUrl(url: Uri): Boolean {
        if (!url.toString().startsWith(AppleSignInUtil.configuration.redirectUri)) return false
        val code = url.getQueryParameter("code")
        finish(
            if (code != null) SignInWithAppleResult.Success(code)
            else SignInWithAppleResult.Failure(IllegalStateException(url.getQueryParameter("error") ?: "no code"))
        )
        // Allows state loss, so a redirect that arrives after the host saved its state still
        // closes the dialog instead of throwing.
        dismissAllowingStateLoss()
        return true
    }

    override fun onDismiss(dialog: DialogInterface) {
        finish(SignInWithAppleResult.Cancel)
        super.onDismiss(dialog)
    }

    private fun finish(result: SignInWithAppleResult) {
        if (finished) return
        finished = true
        callback?.invoke(result)
    }
}
