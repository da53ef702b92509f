/*
 * Maps weekdays to two-letter codes and a 1-based, Monday-first position, which is used to index
 * the localized day-name array.
 */
package cz.raldaria.eventmobile.common.enum_

import android.content.Context

import cz.raldaria.eventmobile.apetitpiknik.R

import java.util.Locale

enum class Day(val code: String) {
    MONDAY("MO") {
        override val positionInWeek = 1
    },
    TUESDAY("TU") {
        override val positionInWeek = 2
    },
    WEDNESDAY("WE") {
        override val positionInWeek = 3
    },
    THURSDAY("TH") {
        override val positionInWeek = 4
    },
    FRIDAY("FR") {
        override val positionInWeek = 5
    },
    SATURDAY("SA") {
        override val positionInWeek = 6
    },
    SUNDAY("SU") {
        override val positionInWeek = 7
    };

    abstract val positionInWeek: Int

    companion object {
        /**
         * Matching ignores case, so "mo" and "MO" both give MONDAY; an unknown code makes first
         * throw NoSuchElementException.
         */
        fun from(code: String): Day = Day.values().first { it.code.lowercase(Locale.getDefault()) == code.lowercase(Locale.getDefault()) }
    }

    fun getShortText(context: Context): String {
        // TUESDAY reads index 1 of array_days and keeps its first two characters, uppercased.
        val dayName = context.resources.getStringArray(R.array.array_days)[positionInWeek - 1]
        return dayName.substring(0, 2).uppercase(Locale.getDefault())
    }
}
