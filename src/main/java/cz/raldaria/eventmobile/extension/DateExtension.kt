/*
 * Holds lazily built date formats and Date/String extensions. toISO8601 writes UTC with a literal
 * Z, and isBetween checks a date against two optional string bounds parsed with BurdaDateFormat.
 */
@file:SuppressLint("ConstantLocale")

package cz.raldaria.eventmobile.extension

import android.annotation.SuppressLint
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val ISO8601DateFormat by lazy {
    SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
        Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

val ISO8601DateInFormat by lazy {
    SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ",
        Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

/**
 * Unlike the ISO8601 formats, it keeps the default time zone and reads numeric offsets such as
 * +0100.
 */
val BurdaDateFormat by lazy {
    SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssZ",
        Locale.getDefault()
    )
}

fun String.burdaStringToDate(): Date? {
    return try {
        BurdaDateFormat.parse(this)
    } catch (e: Exception) {
        Log.e("DateException", "exception", e)
        // Any parse failure is logged and yields null, so callers get null rather than an
        // exception.
        null
    }
}

// An empty bound is treated as open
fun Date.isBetween(from: String?, to: String?): Boolean {
    // Both bounds are exclusive, and a bound that fails to parse makes its branch false.
    if ((from.isNullOrEmpty() && to.isNullOrEmpty()) ||
        (from.isNullOrEmpty() && to!!.burdaStringToDate()?.after(this) == true) ||
        (to.isNullOrEmpty() && from!!.burdaStringToDate()?.before(this) == true) ||
        (from?.burdaStringToDate()?.before(this) == true
                && to!!.burdaStringToDate()?.after(this) == true)) {
        return true
    }
    return false
}

fun Date.toISO8601(): String {
    return ISO8601DateFormat.format(this)
}
