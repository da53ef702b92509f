package cz.raldaria.eventmobile.common.enum_

/**
 * handleNetworkError matches these against HttpException.code(). Codes not listed here, and those it
 * has no branch for (OK, VOUCHER_CANT_BE_USED, TOO_LONG_SAVE_TIME, ERROR_EVENT_NOT_STARTED), go to
 * its default branch.
 */
enum class HttpStatusCode(val code: Int) {
    OK(200),
    CREATED(201),
    PATCHED(202),
    ERROR_BAD_REQUEST(400),
    ERROR_UNAUTHORIZED(401),
    VOUCHER_CANT_BE_USED(403),
    ERROR_NOT_FOUND(404),
    TOO_LONG_SAVE_TIME(408),
    CONFLICT(409),
    ERROR_EVENT_NOT_STARTED(490);

    /**
     * This empty companion lets extension functions be declared on HttpStatusCode.
     */
    companion object
}
