/*
 * Payment states, each holding its own string type value.
 */
package cz.raldaria.eventmobile.common.payment

enum class PaymentState(val type: String) {
    PAID("paied"),
    NOT_PAID("notPaied"),
    UNLOCKED("unlocked");

    companion object
}
