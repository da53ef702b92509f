/*
 * A shop's opening hours for one day, stored as "HH:mm" strings and parsed with Joda LocalTime
 * each time they are checked. A missing opening or closing time means the shop is closed all day.
 * getHoursInformation compares the current time with the time after travelling there, and returns
 * a colour and a message resource: open, closing soon or closed.
 */
package cz.raldaria.eventmobile.model.realm

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

import com.google.gson.annotations.Expose

import cz.raldaria.eventmobile.apetitpiknik.R

import io.realm.RealmObject

import org.joda.time.LocalTime

/**
 * A shop's hours on one day (day is a Day code such as "MO"); times as "HH:mm".
 */
open class OpeningHour : RealmObject() {

    @Expose
    var day: String = ""

    @Expose
    var openFrom: String? = null

    @Expose
    var openTo: String? = null

    @Expose
    var breakFrom: String? = null

    @Expose
    var breakTo: String? = null

    /**
     * Either bound missing means the shop is closed all day.
     */
    fun isClosedForAllDay(): Boolean = openFrom == null || openTo == null

    private fun isOpenAt(time: LocalTime): Boolean {
        if (isClosedForAllDay()) return false
        // Opening time is inclusive and closing time exclusive: with hours 09:00 to 17:00, 17:00
        // counts as closed.
        val open = !time.isBefore(LocalTime.parse(openFrom)) && time.isBefore(LocalTime.parse(openTo))
        // A break counts only when both of its ends are set, with the same inclusive start and
        // exclusive end.
        val onBreak = breakFrom != null && breakTo != null &&
                !time.isBefore(LocalTime.parse(breakFrom)) && time.isBefore(LocalTime.parse(breakTo))
        return open && !onBreak
    }

    /**
     * Whether the shop is open now and still open after the travel time (in seconds).
     */
    fun getHoursInformation(travelTime: Int): HoursInformation {
        val now = LocalTime.now()
        return when {
            // Example: hours 09:00 to 17:00, now 16:40, travel 1800 s. The shop is open at 16:40
            // but not at 17:10, so the result is closing soon.
            isOpenAt(now) && isOpenAt(now.plusSeconds(travelTime)) ->
                HoursInformation(R.color.shopOpened, R.string.title_shop_opened)
            isOpenAt(now) -> HoursInformation(R.color.shopClosingSoon, R.string.title_shop_closing_soon)
            else -> HoursInformation(R.color.shopClosed, R.string.title_shop_closed)
        }
    }

    class HoursInformation(@ColorRes val color: Int, @StringRes val userMessage: Int)
}
