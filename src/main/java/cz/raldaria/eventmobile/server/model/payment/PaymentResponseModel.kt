package cz.raldaria.eventmobile.server.model.payment

/**
 * The payment gateway page to open, and the URL it redirects to when it is done.
 */
class PaymentResponseModel(
    val gwUrl: String? = null,
    val redirectionUrl: String? = null
)
