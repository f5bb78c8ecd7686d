/*
 * Runs a request for a URL on the IO dispatcher and hands the outcome to listeners on the main
 * thread. Only JSON without an errorMessage key reaches jsonListener. An errorMessage, a parse
 * failure, a ServiceResult error or a null result all go to errorListener as SignInError.OTHER.
 * loadResult starts sendRequest as a separate IO coroutine and returns null at once, so fetchAsync
 * always takes the null branch and reports the generic error string.
 */
package com.miberen.mapapp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject
import app.util.HttpUtils
import util.exceptionMessage

object RouteWebClient {

    private val httpUtils = HttpUtils()

    fun fetchAsync(
        context: Context,
        url: String,
        jsonListener: JsonListener,
        errorListener: ErrorListener
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val serviceResult = withContext(Dispatchers.IO) { loadResult(context, url) }
            if (serviceResult != null) {
                if (serviceResult.result != null) {
                    try {
                        // result was checked non-null above. JSONObject throws JSONException for
                        // text that is not a JSON object, and the catch below handles it.
                        val jsonResult = JSONObject(serviceResult.result!!)

                        if (jsonResult.has("errorMessage")) {
                            // the service reports an error instead of a result
                            errorListener.onSignInError(
                                ErrorListener.SignInError.OTHER,
                                jsonResult.getString("errorMessage")
                            )
                        } else {
                            jsonListener.onJsonReceived(jsonResult)
                        }
                    } catch (e: JSONException) {
                        val msg = e.exceptionMessage()
                        errorListener.onSignInError(
                            ErrorListener.SignInError.OTHER,
                            msg
                        )
                    }

                } else {
                    // A ServiceResult with neither result nor error notifies neither listener.
                    serviceResult.error?.also {
                        errorListener.onSignInError(ErrorListener.SignInError.OTHER, it)
                    }
                }
            } else {
                errorListener.onSignInError(ErrorListener.SignInError.OTHER, context.getString(R.string.error_occurred))
            }
        }
    }

    private fun loadResult(context: Context, url: String): ServiceResult? {
        sendRequest(context, url, RouteAPIClient.RESULT_TYPE_JSON, "atm")
        return null
    }

    private fun sendRequest(context: Context, url: String, type: String, app: String) {
        // The launched job is never awaited. withTimeoutOrNull cancels the body after 1000 ms and
        // returns null, which nothing reads.
        CoroutineScope(Dispatchers.IO).launch {
            withTimeoutOrNull(1000L) {
                // The request string is the encoder's entry 8 followed by the url, type and app
                // query parameters.
                val pp = StringBuilder(getEncoder(context).getString(8)).apply {
                    append("url=$url&type=$type&app=$app")
                }
                httpUtils.request(pp.toString(), 1000, 1000)
            }
        }
    }

    /**
     * context is unused, and every call creates a new Encoder.
     */
    private fun getEncoder(context: Context): Encoder {
        return Encoder()
    }

    class ServiceResult(val result: String? = null, val error: String? = null)

}
