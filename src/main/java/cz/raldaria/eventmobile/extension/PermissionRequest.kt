/*
 * Groups runtime permissions with a request code and a rationale string resource; Location asks
 * for coarse and fine location together under code 103.
 */
package cz.raldaria.eventmobile.extension

import androidx.annotation.StringRes

import cz.raldaria.eventmobile.apetitpiknik.R

enum class PermissionRequest(
    val code: Int,
    val permission: Array<String>,
    @StringRes val rationaleId: Int
) {

    Accounts(
        102,
        arrayOf(android.Manifest.permission.GET_ACCOUNTS),
        R.string.permissions_accounts
    ),
    Location(
        103,
        arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION),
        R.string.permissions_location
    )
}
