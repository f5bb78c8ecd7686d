package app.caps

/**
 * For result of URL-check.
 */
class UrlCheckResult {
    /**
     * The checked URL.
     */
    val checkedUrl: String?

    /**
     * When checking failed it's the exception thrown.
     */
    val error: Exception?

    /**
     * When a response was received, this is the server's response message.
     */
    val responseMessage: String?

    /**
     * When a response was received, this is the server's response code.
     */
    val responseCode: Int

    /**
     * Whether the check was successful.
     */
    val success: Boolean

    constructor(checkedUrl: String, e: java.lang.Exception) {
        this.checkedUrl = checkedUrl
        this.error = e
        responseMessage = null
        responseCode = 0
        success = false
    }

    constructor(checkedUrl: String, responseMsg: String, responseCode: Int, success: Boolean) {
        this.checkedUrl = checkedUrl
        this.error = null
        this.responseMessage = responseMsg
        this.responseCode = responseCode
        this.success = success
    }

    constructor(errMsg: String) {
        this.checkedUrl = null
        this.error = java.lang.IllegalStateException(errMsg)
        responseMessage = null
        responseCode = 0
        success = false
    }
}
