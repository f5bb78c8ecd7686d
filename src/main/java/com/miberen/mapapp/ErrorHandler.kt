/*
 * Collects error and warning messages under a single title for later display. Each add call
 * overwrites the title, so the most recently added message decides it. buildReport lists all
 * errors first, then all warnings, one line each.
 */
package com.miberen.mapapp

/**
 * Errors and warning cache, so they can be displayed later.
 */
class ErrorHandler {

    var title: String? = null
        private set
    private var warnings = ArrayList<String>()
    private var errors = ArrayList<String>()
    private val properties = HashMap<String,String>()

    fun addError(title: String, errMsg: String) {
        this.title = title
        errors.add(errMsg)
    }

    fun addWarning(title: String, warnMsg: String) {
        this.title = title
        warnings.add(warnMsg)
    }

    /**
     * Returns an empty string when nothing was added; one error x and one warning y give "Error:
     * x", a newline, "Warning: y" and a final newline.
     */
    fun buildReport(): String {
        val sb = StringBuilder()
        if (errors.isNotEmpty()) {
            for (error in errors) {
                sb.append("Error: ").append(error).append("\n")
            }
        }

        if (warnings.isNotEmpty()) {
            for (warning in warnings) {
                sb.append("Warning: ").append(warning).append("\n")
            }
        }

        return sb.toString()
    }

    fun hasErrors(): Boolean {
        return errors.isNotEmpty()
    }

    /**
     * Unlike hasErrors, this also counts warnings.
     */
    fun hasIssues(): Boolean {
        return warnings.isNotEmpty() || errors.isNotEmpty()
    }

    companion object
}
