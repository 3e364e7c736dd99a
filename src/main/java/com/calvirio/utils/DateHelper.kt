/*
 * Holds shared date patterns and formatting helpers. Fixed US-locale SimpleDateFormat instances
 * read and write machine strings, while ICU skeleton formatters produce locale-aware display text.
 * Parsing tries the plain timestamp pattern first, then the Z-suffixed one, and returns null if
 * neither succeeds. The week helpers take the locale's first weekday and move a calendar to the
 * start of that week, or six days past it.
 */
package com.calvirio.utils

import android.icu.text.DateFormat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.WeekFields

object DateHelper {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which assumes every day has 24 hours.
     */
    const val DAY_IN_MILLI = 86400000

    // "2020-02-07T08:34:22"
    @JvmField
    val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    // "2019-09-16T18:47:31Z"
    @JvmField
    val DATE_TIME_ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

    // "2019-10-23T02:05:45-07:00"
    @JvmField
    val DATE_TIME_ISO_OFFSET_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    @JvmField
    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    @JvmField
    val DATE_HEALTH_KIT_FORMAT =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US) // "2019-08-02T18:00:00+0000"
    /**
     * Computed once, when DateHelper is first loaded: today's midnight minus 1 ms, i.e.
     * 23:59:59.999 of the previous day in the default zone. It does not advance if the app runs
     * past midnight.
     */
    @JvmField
    val YESTERDAY_END = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.MILLISECOND, -1)
    }.time

    // "5:55 PM"
    @JvmStatic
    fun getTime(date: Date): String =
        DateFormat.getInstanceForSkeleton("jm").format(date)

    // "May 20, 2020"
    @JvmStatic
    fun getLongDate(date: Date): String =
        DateFormat.getInstanceForSkeleton("yMMMd").format(date)

    // "May 20"
    @JvmStatic
    fun getShortDate(date: Date): String =
        DateFormat.getInstanceForSkeleton("MMMd").format(date)

    // "Saturday, May 16"
    @JvmStatic
    fun getWeekDate(date: Date): String =
        DateFormat.getInstanceForSkeleton("EEEE, MMMMd").format(date)

    // "16 May"
    @JvmStatic
    fun getMonthDate(date: Date): String =
        DateFormat.getInstanceForSkeleton("MMMMd").format(date)

    // "26/5/2020"
    @JvmStatic
    fun getYearMonthDate(date: Date): String =
        DateFormat.getInstanceForSkeleton("yMd").format(date)

    // "5/26/20, 5:57 PM"
    @JvmStatic
    fun getDateTime(date: Date): String =
        DateFormat.getInstanceForSkeleton("yyMdjm").format(date)

    /**
     * Parses with DATE_TIME_FORMAT and reformats with the Date overload; returns null when parsing
     * fails.
     */
    @JvmStatic
    fun getDateTime(date: String): String? {
        return try {
            DATE_TIME_FORMAT.parse(date)?.let { getDateTime(it) }
        } catch (e: ParseException) {
            null
        }
    }

    fun Date.toMachineFormat(): String =
        DATE_TIME_ISO_FORMAT.format(this)

    /**
     * Gives Java a distinct name, because the extension above compiles to the same JVM signature
     * as this function.
     */
    @JvmName("toMachineFormatOf")
    fun toMachineFormat(date: Date) = date.toMachineFormat()

    /**
     * Any exception from either pattern leads to the next step, so the result is null only when
     * both fail.
     */
    @JvmStatic
    fun parseMachineFormat(string: String): Date? {
        return try {
            DATE_TIME_FORMAT.parse(string)
        } catch (e: Exception) {
            try {
                DATE_TIME_ISO_FORMAT.parse(string)
            } catch (e1: Exception) {
                null
            }
        }
    }

    /**
     * dayOfWeek is a zero-based offset from the default locale's first weekday, and the result is
     * the narrow name, such as "S".
     */
    @JvmStatic
    fun abbrDayOfWeek(dayOfWeek: Int): String {
        val weekFields = WeekFields.of(Locale.getDefault())
        // With a Sunday-first locale (value 7), 0 gives (0 + 7) % 7 = 0, which maps to 7 (Sunday),
        // and 1 gives 1 (Monday). With a Monday-first locale (value 1), 0 gives 1 (Monday).
        val shiftedDay = (dayOfWeek + weekFields.firstDayOfWeek.value) % 7
        return DayOfWeek.of(if (shiftedDay != 0) shiftedDay else 7)
            .getDisplayName(TextStyle.NARROW, Locale.getDefault())
    }

    /**
     * Works on a new default-locale Calendar, so the caller's calendar is never modified. A null
     * argument means the current time is used.
     */
    @JvmStatic
    fun firstDayOfWeek(calendar: Calendar?): Calendar {
        val calendarFirstDayOfWeek = Calendar.getInstance()
        calendar?.let{ calendarFirstDayOfWeek.time = calendar.time }
        // Inside run, firstDayOfWeek is the Calendar's locale-based property, not this function.
        // Setting DAY_OF_WEEK moves the date back within the same week to midnight of that day.
        calendarFirstDayOfWeek.run {
            set(Calendar.HOUR_OF_DAY, 0)
            clear(Calendar.MINUTE)
            clear(Calendar.SECOND)
            clear(Calendar.MILLISECOND)
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        }
        return calendarFirstDayOfWeek
    }

    @JvmStatic
    fun lastDayOfWeek(calendar: Calendar?): Calendar {
        // For a Sunday-first week this goes from Sunday 00:00 to Saturday 00:00, the start of the
        // last day rather than its end.
        val calendarLastDayOfWeek = firstDayOfWeek(calendar)
        calendarLastDayOfWeek.add(Calendar.DAY_OF_MONTH, 6)
        return calendarLastDayOfWeek
    }
}
