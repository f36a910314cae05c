package com.lorlara.nim.utils.sys

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtil {

    /**
     * A message time as the lists show it: "HH:mm" today, "昨天" yesterday, the weekday within the
     * week, the date this year, else the full date. Unless abbreviated, the time of day follows
     * the day.
     */
    fun getTimeShowString(milliseconds: Long, abbreviate: Boolean): String {
        val time = Calendar.getInstance().apply { timeInMillis = milliseconds }
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dayMillis = 24 * 60 * 60 * 1000L
        val clock = format("HH:mm", milliseconds)
        val day = when {
            milliseconds >= today.timeInMillis -> return clock
            milliseconds >= today.timeInMillis - dayMillis -> "昨天"
            milliseconds >= today.timeInMillis - 6 * dayMillis -> format("EEEE", milliseconds)
            time.get(Calendar.YEAR) == today.get(Calendar.YEAR) -> format("M月d日", milliseconds)
            else -> format("yyyy年M月d日", milliseconds)
        }
        return if (abbreviate) day else "$day $clock"
    }

    /** Whole seconds, rounded. */
    fun getSecondsByMilliseconds(milliseconds: Long): Long = (milliseconds + 500) / 1000

    /** "mm:ss", or "HH:mm:ss" from an hour on. */
    fun secToTime(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds % 60)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds % 60)
        }
    }

    private fun format(pattern: String, milliseconds: Long) =
        SimpleDateFormat(pattern, Locale.CHINA).format(Date(milliseconds))
}
