package com.qualaro.robin.kotlin.constants

// -----------------------------
// Translation keys of the countdown's unit labels
// -----------------------------
object TimerTranslationKeys {

    fun daysKey() = "countdown_days"

    fun hoursKey() = "countdown_hours"

    fun minutesKey() = "countdown_minutes"

    fun secondsKey() = "countdown_seconds"
}
