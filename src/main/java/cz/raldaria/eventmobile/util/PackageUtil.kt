/*
 * Pairs each flavor enum constant with its lowercase type string.
 */
package cz.raldaria.eventmobile.util

class PackageUtil {
    enum class Flavor(val type: String) {
        ShoppingFever("shoppingfever"),
        DnyMarianne("dnymarianne"),
        ApetitPiknik("apetitpiknik");

        companion object
    }
}
