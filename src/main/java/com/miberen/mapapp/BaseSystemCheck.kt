/*
 * Base for system checks: runCheck times the subclass logic, sets passed and inProgress, and turns
 * exceptions into an error status with a message. Label and details texts are derived from
 * inProgress, passed and detailsMsg, so they follow the latest run.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.CheckItem.CheckResult
import com.miberen.mapapp.CheckItem.CheckStatus
import res.CommonStrings
import res.DrawableRes
import app.util.ErrorLog
import app.util.ErrorTextResolver
import java.io.File

/**
 * Convenience base implementation of [SystemCheck].
 *
 * Adds support for "already running" detection (inProgress flag) and
 * captures error details in [detailsMsg].
 *
 * @param label label of the check item shown in UI.
 * @param progressLabel optional progress label (default uses common strings).
 */
abstract class BaseSystemCheck(
    ctx: Context,
    val label: CheckResult,
    private val progressLabel: String = ctx.getString(CommonStrings.checking)
) : CheckItem {

    /**
     * Set only when a run throws; when present, its name is shown as details in place of the
     * passed or failed text.
     */
    var detailsMsg: CheckResult? = null

    override var passed: Boolean = false

    override val needsProVersion: Boolean = false

    /**
     * Starts true, so before the first run both label and details show the progress text.
     */
    override var inProgress: Boolean = true

    private var took: Long = 0L

    override fun getCheckIconResource(isPassed: Boolean): Int {
        return if (isPassed) DrawableRes.ic_check_passed else DrawableRes.ic_check_failed
    }

    override fun getDetails(ctx: Context): String {
        return when {
            inProgress -> progressLabel
            // Precedence is progress first, then a captured error message, then the passed or
            // failed wording.
            detailsMsg?.name != null -> detailsMsg!!.name
            passed -> ctx.getString(CommonStrings.check_passed)
            else -> ctx.getString(CommonStrings.check_failed)
        }
    }

    override fun getLabel(ctx: Context): String {
        return when {
            inProgress -> "${label.name} : $progressLabel"
            passed -> label.name
            else -> "${label.name} : ${ctx.getString(CommonStrings.check_failed)}!"
        }
    }

    protected fun resultFromBoolean(ok: Boolean): CheckStatus {
        return if (ok) CheckStatus.Ok else CheckStatus.Error
    }

    /**
     * Executes the check, measures its duration and captures errors into [detailsMsg].
     *
     * Caches timing info for [took]; a run that throws leaves [passed] false.
     */
    override fun runCheck(ctx: FragmentActivity, cacheRootDir: File): CheckStatus {
        inProgress = true
        detailsMsg = null
        return try {
            val start = System.currentTimeMillis()
            val result = internalRunCheck(ctx, cacheRootDir)
            // Any status other than Error counts as passed.
            passed = result != CheckStatus.Error
            took = System.currentTimeMillis() - start
            result
        } catch (ex: Exception) {
            ErrorLog.logException(ex)
            passed = false
            detailsMsg = CheckResult(ErrorTextResolver.exceptionMessageOr(ex, ctx.getString(CommonStrings.check_error)))
            CheckStatus.Error
        } finally {
            // Cleared in finally so the UI leaves the progress state even when the check throws.
            inProgress = false
        }
    }

    /**
     * Subclass implementation for actual check logic.
     */
    abstract fun internalRunCheck(ctx: FragmentActivity, cacheRootDir: File): CheckStatus

    open fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        // Default no-op; override in subclasses to provide remediation actions.
    }
}
