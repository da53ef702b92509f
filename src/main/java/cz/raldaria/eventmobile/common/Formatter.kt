/*
 * Builds display strings: an address whose postcode part is dropped when null, and a distance in
 * metres below 1000 or kilometres from 1000 up.
 */
@file:JvmName("Formatter")

package cz.raldaria.eventmobile.common

fun address(street: String, city: String, postcode: String?): String {
    return if (postcode != null) {
        "$street, $city, $postcode"
    } else {
        "$street, $city"
    }
}

fun distance(meters: Int): String {
    return if (meters >= 1000) {
        // 1500 gives "1.5 km", with the decimal separator following the default locale.
        val km = String.format("%.1f", meters.toFloat() / 1000)
        "$km km"
    } else {
        "$meters m"
    }
}
