package cz.raldaria.eventmobile.server.model.user

/**
 * A body for PATCH /account/me.
 */
interface UserPatchModel
