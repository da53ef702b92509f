/*
 * Gson serializes the Apple JWT under appleJWTToken, alongside the device UUID and event id as
 * strings.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class AppleLoginBodyModel(
    @SerializedName("appleJWTToken") val appleToken: String? = null,
    @SerializedName("deviceUuid") val deviceUuid: String? = null,
    @SerializedName("eventId") val eventId: String? = null
)
