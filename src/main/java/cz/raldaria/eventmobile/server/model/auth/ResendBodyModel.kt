/*
 * Carries only an email and event id, each a nullable string defaulting to null.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName

data class ResendBodyModel(
    @SerializedName("email") val email: String? = null,
    @SerializedName("eventId") val eventId: String? = null
)
