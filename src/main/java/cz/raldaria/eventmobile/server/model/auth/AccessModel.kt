/*
 * Carries a user id, email, access and refresh tokens and their expiration, named for Gson by
 * lowercase JSON keys.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class AccessModel(
    @SerializedName("user_id") val userId: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("accesstoken") val accessToken: String? = null,
    @SerializedName("refreshtoken") val refreshToken: String? = null,
    @SerializedName("tokenexpiration") val tokenExpiration: String? = null
)
