package cz.raldaria.eventmobile.server.model.user

import com.google.gson.annotations.SerializedName

/**
 * Changes the account's names, language, location or terms; null values leave them as they are.
 */
class UserPatchModelBase(
    val firstName: String? = null,
    val lastName: String? = null,
    val language: String? = null,
    val location: String? = null,
    @SerializedName("termsAndConditions") val terms: UserInfoModel.UserInfoTerms? = null
) : UserPatchModel
