/*
 * Shows a dialog for the current map layer, built from MapSettings, whose body text has clickable
 * web links. The text embeds the layer's description and becomes a TextView. The positive button
 * opens the store listing and the neutral button opens the description as a URL.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.LayerProvider
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ResourceIdBlockE
import com.google.android.material.R
import v.DimenRes

/**
 * Dialog showing a text with links for the current map layer.
 */
class MapLinksDialog : DialogFragment() {


    /**
     * The TextView is built in code, not inflated. Its padding and link handling are set here
     * before AlertDialog.Builder hosts it through setView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val mapSpecs = MapSettings.getSpecifics(ctx)

        val builder = AlertDialog.Builder(ctx)

        val dialogPadding = ctx.resources.getDimensionPixelSize(DimenRes.dialogPadding)
        val tvText = TextView(ctx, null, R.style.MaterialAlertDialog_Material3_Body_Text)
        // Without LinkMovementMethod the link spans are drawn but taps on them do nothing.
        tvText.movementMethod = LinkMovementMethod.getInstance()
        tvText.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding)

        val text = SpannableString(getString(ResourceIdBlockE.mapLinksText, mapSpecs.getDescription()))
        // Linkify adds URL spans to the SpannableString in place, so it must run before the text
        // is handed to the TextView.
        Linkify.addLinks(text, Linkify.WEB_URLS)
        tvText.text = text

        builder.setView(tvText)
            .setPositiveButton(ResourceIdBlockE.okButton) { dialog, id ->
                AppUtils.openStoreListing(requireActivity())
            }.setNeutralButton(ResourceIdBlockE.neutralButton) { dialog, id ->
                openMapLink(mapSpecs)
            }


        return builder.create()
    }

    /**
     * Open the URL.
     * @param mapSpecs The map specs.
     */
    private fun openMapLink(mapSpecs: LayerProvider) {
        // If the description is null, nothing is opened. Otherwise the description string itself
        // is passed on as the URL.
        mapSpecs.getDescription()?.run {
            AppUtils.openUrl(requireActivity(), this)
        }
    }
}
