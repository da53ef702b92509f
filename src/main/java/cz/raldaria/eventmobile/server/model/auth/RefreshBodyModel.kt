/*
 * Pairs an email with a refresh token, keyed refreshtoken exactly as in AccessModel.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class RefreshBodyModel(
    @SerializedName("email") val email: String? = null,
    @SerializedName("refreshtoken") val refreshToken: String? = null
)
