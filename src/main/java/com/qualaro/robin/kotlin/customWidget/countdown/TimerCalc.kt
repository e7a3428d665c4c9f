package com.qualaro.robin.kotlin.customWidget.countdown

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

// -----------------------------
// Time left until an end_time, an ISO-8601 date-time with offset (2027-01-01T00:00:00+05:30)
// -----------------------------
class TimerCalc {

    private var running = false
    private var started = false
    private var days = 0L
    private var hours = 0L
    private var minutes = 0L
    private var seconds = 0L

    /**
     * The digits count down to [countdownTo]; the countdown runs until [endsAt]. Returns null when
     * either does not parse.
     */
    fun calculate(countdownTo: String, endsAt: String): TimerCalc? {
        val now = System.currentTimeMillis()
        try {
            running = OffsetDateTime.parse(endsAt).toInstant().toEpochMilli() > now
            val secondsLeft =
                maxOf(OffsetDateTime.parse(countdownTo).toInstant().toEpochMilli() - now, 0L) / 1000
            days = secondsLeft / 86400
            hours = secondsLeft / 3600 % 24
            minutes = secondsLeft / 60 % 60
            seconds = secondsLeft % 60
        } catch (e: DateTimeParseException) {
            return null
        }
        return this
    }

    fun isRunning() = running

    fun setStarted(started: Boolean) {
        this.started = started
    }

    fun hasDays() = days > 0

    // Each unit shows as two digits: the prefix holds the tens (and any digits above), the suffix
    // the units.
    fun daysPrefix() = (days / 10).toString()
    fun daysSuffix() = (days % 10).toString()
    fun hrsPrefix() = (hours / 10).toString()
    fun hrsSuffix() = (hours % 10).toString()
    fun minPrefix() = (minutes / 10).toString()
    fun minSuffix() = (minutes % 10).toString()
    fun secPrefix() = (seconds / 10).toString()
    fun secSuffix() = (seconds % 10).toString()
}
