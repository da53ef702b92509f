package cz.raldaria.eventmobile.server.model.user

/**
 * Changes the account's names and its password; the server checks the old password.
 */
class UserPatchModelPass(
    val firstName: String?,
    val lastName: String?,
    val oldPassword: String,
    val password: String
) : UserPatchModel
