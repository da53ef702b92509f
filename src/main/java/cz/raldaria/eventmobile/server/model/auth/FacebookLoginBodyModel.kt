/*
 * Gson serializes the Facebook access token under facebookAccessToken, alongside the device UUID
 * and event id as strings.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class FacebookLoginBodyModel(
    @SerializedName("facebookAccessToken") val fbToken: String? = null,
    @SerializedName("deviceUuid") val deviceUuid: String? = null,
    @SerializedName("eventId") val eventId: String? = null
)
