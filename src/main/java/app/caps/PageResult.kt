package app.caps

/**
 * Outcome of submitting one wizard page: [success] lets the wizard go on to the next page,
 * [isFinished] closes the wizard.
 */
data class PageResult(val success: Boolean, val isFinished: Boolean = false)
