package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Base class of a map related extension.
 *
 */
abstract class MapExtension(private val mask: Int, private val primaryMask: Int, private val secondaryMask: Int) {

    /**
     * Used to provide information about the state of a callback.
     *
     * @param state The state of the callback.
     * @param message Optional error message or additional details.
     */
    class Result(val state: State, val message: String? = null) {

        override fun toString(): String {
            return super.toString()
        }

        enum class State {
            OK, FALLBACK, ERROR
        }
    }

    /**
     * Callback called as a result of interaction with `MapExtension`.
     */
    interface ResultCallback {
        fun onResult(result: Result)
    }

    interface SizeCallback {
        fun onFlagsChanged(oldFlags: Int, currentFlags: Int)
    }

    enum class LicenseState {
        Pending, Free, Pro, Error
    }

    val listeners = ArrayList<SizeCallback>()

    var title: String? = null
        protected set

    /**
     * Initialize this map extension.
     *
     * @param app The Application-instance.
     * @param callback The callback.
     */
    abstract fun initialize(app: Application, callback: ResultCallback)

    abstract fun isEnabledFor(ctx: Context, flag: Int): Boolean

    abstract fun isLicensed(ctx: Context): Boolean

    abstract fun isSupported(ctx: Context): Boolean

    /**
     * Is the specified feature supported by this extension?
     *
     * @param ctx The context.
     * @param feature The feature to check.
     * @return `true` if the given feature flag is set in the feature mask, `false` otherwise.
     */
    open fun supportsFeature(ctx: Context, feature: Int): Boolean {
        return hasFlag(mask, feature)
    }

    /**
     * Does this extension have the given flag in either of its masks?
     */
    fun matchesMasks(flag: Int): Boolean {
        return hasFlag(primaryMask, flag) || hasFlag(secondaryMask, flag)
    }

    /**
     * Is the given flag set in the given flags?
     */
    protected fun hasFlag(flags: Int, flag: Int): Boolean {
        return (flags and flag) > 0
    }

    open fun onEnabled() {

    }

    open fun onDisabled() {

    }

    abstract fun startAction(activity: FragmentActivity, action: Int)

    abstract fun needsPermission(ctx: Context, action: Int): Boolean

    /**
     * Handles the result of an activity started for a request.
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /** The helper that manages a subscription of this extension; null when it offers none. */
    open fun getSubscriptionHelper(): Any? = null

    companion object
}
