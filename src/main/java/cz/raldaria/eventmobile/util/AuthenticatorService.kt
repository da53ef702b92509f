/*
 * An Android Service that hands out a do-nothing AbstractAccountAuthenticator on bind. Each
 * operation returns null, so any request the system routes here, such as adding an account or
 * fetching a token, yields no result.
 */
package cz.raldaria.eventmobile.util

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Makes the app the owner of its account type, which AccountManagerUtil adds accounts of. Accounts
 * are added by the app itself, so the authenticator offers nothing else.
 */
class AuthenticatorService : Service() {

    /**
     * Built with the Service as its context and holds no state of its own; every method answers
     * null at once.
     */
    private class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                                requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null
        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                  options: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(authTokenType: String?): String? = null
        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                       options: Bundle?): Bundle? = null
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
    }

    /**
     * Created on the first bind and reused, so all binds share one binder.
     */
    private val authenticator by lazy { Authenticator(this) }

    /**
     * Returns the authenticator's binder whatever the intent says.
     */
    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
