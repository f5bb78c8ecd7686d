/*
 * Defines the contract for one check: it supplies label and details text for a context, runs
 * against an activity and a file to give a CheckStatus, reports progress and pass flags, and picks
 * an icon depending on a loading state.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

interface CheckItem {

    val needsProVersion: Boolean

    val inProgress: Boolean

    val passed: Boolean

    fun getLabel(ctx: Context): String

    fun getDetails(ctx: Context): String

    fun runCheck(activity: FragmentActivity, file: File): CheckStatus

    fun getCheckIconResource(loading: Boolean): Int

    enum class CheckStatus {

        Ok,
        Warn,
        Error;

        /**
         * Each constant maps to its own name, so the result matches the default enum name.
         */
        override fun toString(): String {
            return when (this) {
                Warn -> "Warn"
                Error -> "Error"
                else -> "Ok"
            }
        }
    }

    /**
     * When no intern text is given, it defaults to the public text.
     */
    class CheckResult(val `public`: String, val intern: String = `public`) {
        /** The text shown to the user. */
        val name: String
            get() = `public`

        companion object
    }
}
