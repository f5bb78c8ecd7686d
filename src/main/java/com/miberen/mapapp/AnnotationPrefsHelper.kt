/*
 * Shows a tiled map layer annotation in a dialog and keeps a per-key "do not show again" flag in
 * private preferences. showAnnotationDialog packs the message resource id, title, key and link
 * flag into arguments. It replaces any dialog fragment already shown under the same tag.
 * AnnotationDialogFragment rebuilds the dialog from those arguments, writes the flag when its
 * checkbox changes, and removes itself after a short delay. isAnnotationHidden reads the same
 * flag, so both sides must use the same key.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.util.Linkify
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils

object AnnotationPrefsHelper {
    /**
     * All flags live in the "annotations" file, one boolean per prefKey.
     */
    private fun getPrefs(activity: Activity): SharedPreferences {
        return activity.getSharedPreferences("annotations", Context.MODE_PRIVATE)
    }

    /**
     * Returns true while the annotation stored under [prefKey] is still to be shown.
     */
    fun isAnnotationHidden(
        activity: FragmentActivity?, prefKey: String
    ): Boolean {
        // Gives false when the activity is null, finishing or destroyed. Otherwise it gives the
        // stored flag, which is true when nothing has been stored for the key yet.
        return if (activity == null || activity.isFinishing || DeviceUtils.isActivityDestroyed(
                activity
            )
        ) false else getPrefs(
            activity
        ).getBoolean(prefKey, true)
    }

    fun showAnnotationDialog(
        activity: FragmentActivity,
        aTitle: String?,
        anno: TiledMapLayer.Annotation,
        prefKey: String
    ) {
        // The dialog rebuilds itself only from these arguments, so they must carry everything it
        // shows.
        val fragment = AnnotationDialogFragment()
        val args = Bundle()
        args.putInt("dlg.msg_id", anno.msgResId)
        if (aTitle != null) args.putString("dlg.title", aTitle)
        args.putString("anno_pkey", prefKey)
        args.putBoolean("containsLinks", anno.containsLinks)
        fragment.arguments = args

        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        // An earlier dialog with this tag is removed in the same transaction, so at most one is
        // attached.
        val frag = fm.findFragmentByTag("frag.anno")
        if (frag != null) {
            ft.remove(frag)
        }
        // Lets the transaction run after the activity has saved its state, at the cost of losing
        // it if the activity is recreated.
        ft.add(fragment, "frag.anno").commitAllowingStateLoss()
    }

    /**
     * Dialog
     */
    class AnnotationDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments

            val act = requireActivity()

            val prefs = getPrefs(act)
            // -1 marks a missing message id and leaves the message view empty; args!! throws when
            // the fragment has no arguments.
            val msgId =
                if (args!!.containsKey("dlg.msg_id")) args.getInt("dlg.msg_id") else -1
            val prefKey = args.getString("anno_pkey")

            val containsLinks = args.getBoolean("containsLinks")

            val theme = androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_MinWidth
            val dlg = Dialog(ContextThemeWrapper(act, theme))
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dlg.setContentView(R.layout.dialog_annotation_simple)

            if (args.containsKey("dlg.title")) {
                dlg.findViewById<TextView>(R.id.title).text = args.getString("dlg.title")
            }

            dlg.findViewById<ImageButton>(R.id.ib_close).apply {
                setOnClickListener { dismissDialog() }
            }

            val tvMsg = dlg.findViewById<TextView>(R.id.textViewMessage)
            tvMsg.movementMethod = ScrollingMovementMethod()
            if (msgId != -1) {
                val msg = getString(msgId)
                // Text with links is linkified as plain text and made clickable; any other text is
                // parsed as HTML instead.
                if (containsLinks) {
                    val spannable = SpannableString(msg)
                    Linkify.addLinks(spannable, Linkify.ALL)
                    tvMsg.text = spannable
                    tvMsg.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    tvMsg.text = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }

            val hideView = dlg.findViewById<CheckBox>(R.id.checkBoxHideDialog)
            // The box shows the inverse of the stored flag, so a missing or true flag leaves it
            // unchecked.
            hideView.isChecked = !prefs.getBoolean(prefKey, true)
            hideView.setText(R.string.do_not_show_again)
            hideView.setOnCheckedChangeListener { _, isChecked ->
                val e = prefs.edit()
                // Checking stores false and unchecking stores true. apply writes in the
                // background, and either change closes the dialog 300 ms later.
                e.putBoolean(prefKey, !isChecked)
                e.apply()
                hideView.postDelayed({ dismissDialog() }, 300)
            }

            return dlg
        }

        /**
         * Removes the fragment through its own transaction; this does nothing once the fragment
         * has no activity.
         */
        private fun dismissDialog() {
            activity?.supportFragmentManager?.apply {
                beginTransaction()
                    .remove(this@AnnotationDialogFragment)
                    .commitAllowingStateLoss()
            }
        }
    }
}
