/*
 * Wraps the Play in-app review flow as a checklist entry. start asks the review manager for review
 * info asynchronously, and in its completion listener either launches the flow and reports true,
 * or reports false through cb.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.google.android.play.core.review.ReviewManagerFactory
import app.util.ErrorLog

abstract class InAppReviewFeature: CheckListAdapter() {

    override fun supportsBulkDownload(): Boolean = enabled

    private val enabled = true

    override fun getExtensions(app: Application): Array<CheckItem> {
        return arrayOf(ContextModule(app.applicationContext))
    }

    override fun start(activity: Activity, cb: (Boolean) -> Unit) {
        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { r ->
            if (r.isSuccessful) {
                try {
                    // Reading the result or launching the flow can throw; both failures are logged
                    // and reported as false.
                    val reviewInfo = r.result
                    manager.launchReviewFlow(activity, reviewInfo)
                    // True means the launch call returned, not that the user finished a review,
                    // because the launch task is not awaited.
                    cb.invoke(true)
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                    cb.invoke(false)
                }
            } else {
                cb.invoke(false)
            }
        }
    }
}
