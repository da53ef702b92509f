/*
 * Stores login tokens in the Android AccountManager under one account type per build:
 * "cz.raldaria.eventmobile", with ".stage" appended on stage builds. Each account's name holds the
 * email. Creation, token update and removal all find the account by that name through getAccount.
 * getAccessModel reads the two tokens back from the user data keys "access_token" and
 * "refresh_token".
 */
package cz.raldaria.eventmobile.util

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

import cz.raldaria.eventmobile.server.model.auth.AccessModel

object AccountManagerUtil {

    fun createAccount(context: Context, email: String, accessToken: String, refreshToken: String, password: String = "1234") {
        val manager = AccountManager.get(context)
        // Creation is skipped when an account with this email already exists, so stored tokens are
        // not overwritten here; setAuthToken changes the access token instead.
        if (getAccount(manager, email) == null) {
            val main = "cz.raldaria.eventmobile"
            // Must produce the same type string as getAccountsFromManager, or later lookups would
            // not find the new account.
            val accountType = main + if (BuildUtil.isStage) ".stage" else ""
            val account = Account(email, accountType)
            val data = Bundle()
            data.putString("access_token", accessToken)
            data.putString("refresh_token", refreshToken)
            manager.addAccountExplicitly(account, password, data)
        }
    }

    fun getAccessModel(context: Context, account: Account): AccessModel {
        val manager = AccountManager.get(context)

        // Tokens come from the user data written by createAccount and setAuthToken; the stored
        // password is never read back.
        return AccessModel(
            email = account.name,
            accessToken = manager.getUserData(account, "access_token"),
            refreshToken = manager.getUserData(account, "refresh_token")
        )
    }

    fun getAccount(manager: AccountManager, email: String?): Account? {
        val accounts = getAccountsFromManager(manager)
        for (account in accounts) {
            // Exact, case-sensitive name match; the first account with that name wins.
            if (account?.name == email) {
                return account
            }
        }

        return null
    }

    fun getAccountsFromManager(manager: AccountManager): Array<Account?> {
        val main = "cz.raldaria.eventmobile"
        val accountType = main + if (BuildUtil.isStage) ".stage" else ""

        return manager.getAccountsByType(accountType)
    }

    fun getExistingAndRemoveOthers(context: Context): Account? {
        val manager = AccountManager.get(context)
        val accounts = getAccountsFromManager(manager)
        // With no accounts of this type there is nothing to keep, so null is returned.
        if (accounts.isEmpty()) {
            return null
        }
        // Keeps the account at index 0 and removes the rest; with three accounts, indexes 1 and 2
        // are removed and index 0 is returned. Removal runs without a callback, so it may complete
        // after this returns.
        accounts.forEachIndexed { index, account ->
            if (index == 0) {
                // keep just the first account
            } else if (account != null) {
                removeAccount(context, account)
            }
        }

        return accounts[0]
    }

    fun deleteAccount(context: Context, email: String) {
        getAccount(AccountManager.get(context), email)?.let { removeAccount(context, it) }
    }

    fun setAuthToken(context: Context, email: String, accessToken: String) {
        val manager = AccountManager.get(context)
        getAccount(manager, email)?.let { manager.setUserData(it, "access_token", accessToken) }
    }

    fun removeAccount(context: Context, account: Account) {
        val manager = AccountManager.get(context)
        // No callback or handler is passed, so the result of the removal is not observed.
        manager.removeAccount(account, null, null)
    }
}
