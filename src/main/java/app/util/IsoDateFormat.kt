package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * A [SimpleDateFormat] for ISO-8601 dates with tools to parse and format according to the ISO-8601 UTC date and time.
 *
 */
abstract class IsoDateFormat {

    companion object {

        /**
         * A [SimpleDateFormat] to parse and format ISO-8601 UTC date and time.
         */
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        private val fractionPattern = Pattern.compile("\\.[0-9]+[zZ]{1}")

        /**
         * Format a timestamp using the [formatter].
         *
         * @param time The timestamp.
         * @return The formatted timestamp.
         */
        fun formatIso8601(time: Long): String {
            return formatter.format(Date(time))
        }

        /**
         * Try to parse an ISO-8601 UTC date-time-string.
         *
         * @param iso8601 The string to parse.
         * @return The parsed [Date].
         */
        fun parseIso8601(iso8601: String): Date {
            var str = iso8601
            if (iso8601.indexOf('.') != -1) {
                val matcher = fractionPattern.matcher(iso8601)
                if (matcher.find()) {
                    str = iso8601.substring(0, matcher.start()) + iso8601.substring(matcher.end() - 1)
                }
            }
            return formatter.parse(str)
        }
    }
}
