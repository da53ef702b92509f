/*
 * Groups email and password credentials with a device UUID and event id, each serialized by Gson
 * under its camelCase key.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class LoginBodyModel(
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("deviceUuid") val deviceUuid: String? = null,
    @SerializedName("eventId") val eventId: String? = null
)
