package app.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ui.ConfirmDialog
import com.miberen.mapapp.R

/**
 * Shows dialog fragments from an activity, a fragment or a fragment manager without crashing when
 * the host is gone or its state is already saved, and builds the plain message dialogs.
 */
object DialogHelper {

    private const val DEFAULT_TAG = "dialog"
    private const val TAG = "DialogHelper"

    /**
     * Shows [dialog] in [fm] under [tag]. With [allowStateLoss] the transaction is committed even
     * after the state was saved; otherwise the dialog is skipped then.
     */
    @JvmStatic
    @JvmOverloads
    fun showDialog(
        fm: FragmentManager,
        dialog: DialogFragment,
        allowStateLoss: Boolean = false,
        tag: String? = null,
    ) {
        add(fm, dialog, allowStateLoss, tag)
    }

    private fun add(fm: FragmentManager, dialog: DialogFragment, allowStateLoss: Boolean, tag: String?): Boolean {
        if (fm.isDestroyed) return false
        val t = tag ?: DEFAULT_TAG
        return try {
            if (allowStateLoss) {
                fm.beginTransaction().add(dialog, t).commitAllowingStateLoss()
            } else {
                if (fm.isStateSaved) return false
                dialog.show(fm, t)
            }
            true
        } catch (e: IllegalStateException) {
            Log.w(TAG, "dialog not shown", e)
            false
        }
    }

    /** Shows [fragment] from the activity behind [context] (nothing happens without one). */
    @JvmStatic
    fun showDialog(context: Context?, fragment: DialogFragment) {
        val act = findActivity(context) ?: return
        if (act.isFinishing || act.isDestroyed) return
        showDialog(act.supportFragmentManager, fragment)
    }

    /**
     * Shows [dialog] beside [fragment], which becomes its target fragment (unless one is set) so
     * the dialog can report back to it; the request code is the dialog's "action" argument.
     */
    @JvmStatic
    fun showDialog(fragment: Fragment, dialog: DialogFragment) {
        if (!fragment.isAdded) return
        @Suppress("DEPRECATION")
        if (dialog.targetFragment == null) {
            dialog.setTargetFragment(fragment, dialog.arguments?.getInt("action", 0) ?: 0)
        }
        showDialog(fragment.parentFragmentManager, dialog)
    }

    @JvmStatic
    fun showDialogWithTag(context: Context?, dialog: DialogFragment, tag: String) {
        val act = findActivity(context) ?: return
        if (act.isFinishing || act.isDestroyed) return
        showDialog(act.supportFragmentManager, dialog, false, tag)
    }

    @JvmStatic
    fun showDialogWithTag(fm: FragmentManager, dialog: DialogFragment, allowStateLoss: Boolean, tag: String) {
        showDialog(fm, dialog, allowStateLoss, tag)
    }

    @JvmStatic
    fun showDialogWithManager(fm: FragmentManager, dialog: DialogFragment) {
        showDialog(fm, dialog)
    }

    @JvmStatic
    @JvmOverloads
    fun showDialogFragment(fm: FragmentManager, dialog: DialogFragment, tag: String? = null) {
        showDialog(fm, dialog, false, tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showDialogFragment(context: Context?, dialog: DialogFragment, tag: String? = null) {
        if (tag != null) showDialogWithTag(context, dialog, tag) else showDialog(context, dialog)
    }

    @JvmStatic
    fun show(context: Context?, dialog: DialogFragment) = showDialog(context, dialog)

    @JvmStatic
    fun show(fragment: Fragment, dialog: DialogFragment) = showDialog(fragment, dialog)

    @JvmStatic
    fun showFragment(context: Context?, dialog: DialogFragment) = showDialog(context, dialog)

    @JvmStatic
    fun showFragment(fragment: Fragment, dialog: DialogFragment) = showDialog(fragment, dialog)

    @JvmStatic
    fun showFragmentFromActivity(context: Context?, dialog: DialogFragment) = showDialog(context, dialog)

    @JvmStatic
    fun showFromActivity(context: Context?, dialog: DialogFragment) = showDialog(context, dialog)

    @JvmStatic
    fun showFromFragment(fragment: Fragment, dialog: DialogFragment) = showDialog(fragment, dialog)

    @JvmStatic
    fun showFromManager(fm: FragmentManager, dialog: DialogFragment) {
        showDialog(fm, dialog)
    }

    @JvmStatic
    fun showInFragmentManager(fm: FragmentManager, dialog: DialogFragment) {
        showDialog(fm, dialog)
    }

    /** Shows [dialog] and throws when there is no activity or its state does not allow it. */
    @JvmStatic
    fun showOrDie(context: Context?, dialog: DialogFragment) {
        val act = findActivity(context) ?: throw IllegalStateException("no activity to show the dialog")
        dialog.show(act.supportFragmentManager, DEFAULT_TAG)
    }

    /** Closes [fragment]: a dialog is dismissed, any other fragment leaves its fragment manager. */
    @JvmStatic
    fun close(fragment: Fragment) {
        if (fragment is DialogFragment) {
            fragment.dismissAllowingStateLoss()
        } else if (fragment.isAdded) {
            val fm = fragment.parentFragmentManager
            if (fm.backStackEntryCount > 0) fm.popBackStack()
            else fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    @JvmStatic
    fun dismiss(fragment: Fragment) = close(fragment)

    /** Removes [fragment] from its fragment manager (a dialog is dismissed). */
    @JvmStatic
    fun removeFragment(fragment: Fragment) {
        if (fragment is DialogFragment) {
            fragment.dismissAllowingStateLoss()
        } else if (fragment.isAdded) {
            fragment.parentFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    /** Removes the fragment with [tag] from the activity, if it is there. */
    @JvmStatic
    fun removeFragment(activity: FragmentActivity, tag: String) {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag(tag) ?: return
        if (f is DialogFragment) f.dismissAllowingStateLoss()
        else fm.beginTransaction().remove(f).commitAllowingStateLoss()
    }

    /** A one-button [ConfirmDialog] with [title] and [msg]; callers may add arguments (e.g. "action"). */
    @JvmStatic
    fun createMessageDialog(title: String?, msg: CharSequence?): ConfirmDialog =
        ConfirmDialog().also {
            it.arguments = Bundle().apply {
                title?.let { t -> putString("title", t) }
                putCharSequence("msg_cs", msg)
                putBoolean("bt.neg.visible", false)
            }
        }

    @JvmStatic
    fun createInfoDialog(title: String?, msg: CharSequence?): ConfirmDialog = createMessageDialog(title, msg)

    @JvmStatic
    fun createErrorDialog(title: String?, msg: CharSequence?): ConfirmDialog = createMessageDialog(title, msg)

    /** Shows the message dialog for an item that was handed to the activity while it was paused. */
    @JvmStatic
    fun showPendingDialog(context: Context?, msg: String) {
        val ctx = context ?: return
        showDialog(ctx, createInfoDialog(ctx.getString(R.string.info), msg))
    }

    /** Thanks the user after a purchase. */
    @JvmStatic
    fun showThanks(context: Context?) {
        val ctx = context ?: return
        showDialog(ctx, createMessageDialog(null, ctx.getString(R.string.purchase_thanks)))
    }

    private fun findActivity(context: Context?): FragmentActivity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return null
    }
}
