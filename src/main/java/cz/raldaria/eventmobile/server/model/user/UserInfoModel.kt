package cz.raldaria.eventmobile.server.model.user

import com.google.gson.annotations.SerializedName

/**
 * The account, as GET and PATCH /account/me answer it.
 */
class UserInfoModel(
    val avatar: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    @SerializedName("termsAndConditions") val terms: UserInfoTerms? = null
) {

    /**
     * Consent times in ISO 8601; null where the consent is not given.
     */
    class UserInfoTerms(
        var general: String? = null,
        var processing: String? = null,
        var personal: String? = null
    ) {
        // The general consent is the one required.
        fun isValid(): Boolean = general != null
    }
}
