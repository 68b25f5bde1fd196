/*
 * Reformats timestamp strings to hours and minutes and reports the current time as text.
 */
package com.dorsaren.core.helpers

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Calendar

class Utils {

    @SuppressLint("SimpleDateFormat")
    fun getDate(time: String): String? {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val formatter = SimpleDateFormat("HH:mm")
        // Throws ParseException when time doesn't match the full date-time pattern.
        val date = df.parse(time)
        return date?.let { formatter.format(it) }
    }

    fun getTime(): String {
        return Calendar.getInstance().time.toString()
    }
}
