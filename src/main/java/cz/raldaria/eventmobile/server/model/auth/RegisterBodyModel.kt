/*
 * Bundles a registration email, password and event id with a terms-and-conditions object reused
 * from UserInfoModel.
 */
package cz.raldaria.eventmobile.server.model.auth

import com.google.gson.annotations.SerializedName
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

/**
 * terms is written under termsAndConditions, so its JSON shape follows
 * UserInfoModel.UserInfoTerms.
 */
data class RegisterBodyModel(
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("eventId") val eventId: String? = null,
    @SerializedName("termsAndConditions") val terms: UserInfoModel.UserInfoTerms? = null
)
