package app.util

import android.content.Context
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Formats date/time values based on the user's locale.
 */
class DateFormatter(ctx: Context) {

    private val timeFormat: DateFormat
    private val dateFormat: DateFormat

    private val date = Date()

    init {
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)
        this.dateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    }

    /**
     * @param timeMillis The timestamp as milliseconds.
     * @return The date as string.
     */
    fun formatDate(timeMillis: Long): String {
        this.date.time = timeMillis
        return dateFormat.format(date)
    }

    /**
     * @param timeMillis The timestamp as milliseconds.
     * @return The time as string.
     */
    fun formatTime(timeMillis: Long): String {
        this.date.time = timeMillis
        return timeFormat.format(date)
    }

    /**
     * @param dateString A string representation of a date/time.
     * @return The timestamp in milliseconds.
     */
    fun parseDate(dateString: String): Long = dateFormat.parse(dateString).time

    companion object {
        private val dateTimeFormat: DateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT)

        /**
         * @param timeMillis The timestamp as milliseconds.
         * @return The formatted date and time.
         */
        fun formatMillis(timeMillis: Long): String = formatDateObject(Date(timeMillis))

        /** The date of [timeMillis] in the default locale. */
        fun formatDate(timeMillis: Long): String =
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(timeMillis))

        /** The time of day of [timeMillis] in the default locale. */
        fun formatTime(timeMillis: Long): String =
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(timeMillis))

        /** Default name of a new item: the date and time of now. */
        fun defaultName(): String = formatDateObject(Date())

        /**
         * @param date The date as `Date` instance.
         * @return The date just as string.
         */
        fun formatDateObject(date: Date): String = dateTimeFormat.format(date)

        /**
         * @return The full date and time of right now as a string.
         */
        fun formatNow(): String {
            return formatDateTimeIso(System.currentTimeMillis())
        }

        /**
         * @param timeMillis The timestamp as milliseconds.
         * @return The normalized string.
         */
        fun formatDateTimeIso(timeMillis: Long): String {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(timeMillis))
        }

        /**
         * Return a string representation of the current date and time suitable for use in file names, without special
         * characters, and in a compact yet human readable format, as: "{year}{month}{day}-{hour}{minute}"
         * @return A compact string representation of the current timestamp
         */
        fun formatCompactTimestamp(): String {
            val df = DecimalFormat("00")
            val c = Calendar.getInstance()
            return "${c.get(Calendar.YEAR)}${df.format(c.get(Calendar.MONTH) + 1)}${df.format(c.get(Calendar.DAY_OF_MONTH))}-${df.format(c.get(Calendar.HOUR_OF_DAY))}${df.format(c.get(Calendar.MINUTE))}"
        }
    }

}
