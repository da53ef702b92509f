package cz.raldaria.eventmobile.server.model.user

/**
 * The code to show for a used voucher: codeType 3 is a base64 PNG data URL, the others text.
 * useTime is in seconds.
 */
class UseVoucherResponseModel(
    val useTime: Int? = null,
    val codeType: Int? = null,
    val code: String? = null
)
