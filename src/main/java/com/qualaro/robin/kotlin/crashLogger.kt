package com.qualaro.robin.kotlin

import android.util.Log

/**
 * Writes caught exceptions to Android's log under the tag "crashLogger"; no crash-reporting
 * service is called.
 */
object crashLogger {

    fun logException(e: Throwable, fatal: Boolean) {
        Log.e("crashLogger", "fatal=$fatal", e)
    }

    fun recordException(e: Throwable, fatal: Boolean) = logException(e, fatal)
}
