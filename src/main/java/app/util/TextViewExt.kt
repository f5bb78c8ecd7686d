package app.util

import android.view.View
import android.widget.TextView

/**
 * Set the given [CharSequence] to the [TextView] or hide the latter if the given text is null or blank.
 *
 * @param sequence The text to set or if null hide the `TextView`.
 */
fun TextView.setTextOrHide(sequence: CharSequence?) {
    if (sequence == null || sequence.isBlank()) {
        visibility = View.GONE
    } else {
        text = sequence
        visibility = View.VISIBLE
    }
}

/**
 * Set the given [String] to the [TextView] or hide the latter if the given text is null or blank.
 *
 * @param text The text to set or if null hide the `TextView`.
 */
fun TextView.setStringOrHide(text: String?) {
    if (text == null || text.isBlank()) {
        visibility = View.GONE
    } else {
        setText(text)
        visibility = View.VISIBLE
    }
}
