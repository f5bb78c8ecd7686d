/*
 * Shows either a bitmap or an image loaded from a URL, in a ScalableImageView inside a
 * LinearLayout, configured entirely from the arguments bundle. onCreateView sets the title,
 * background and image. onResume then widens the dialog window to fill the screen.
 */
package app.ui

import android.os.Bundle
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Fragment to display an image (or a URL containing a bitmap to be displayed).
 *
 * Image arguments:
 * - either "bmp" with a bitmap OR "bmp_url" with a URL (String) pointing to a bitmap file.
 */
class ImageDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Arguments are required; without them the view cannot be built.
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        // UI related arguments
        if (args.containsKey("no.title") && args.getBoolean("no.title")) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // UI related arguments
        if (!args.containsKey("title")) {
            // The default image title is used only when "title" is absent; a present key is passed
            // through as is.
            dialog?.setTitle(getString(ResourceIdBlockE.imageDialogTitle))
        } else {
            dialog?.setTitle(args.getString("title"))
        }

        val root = LinearLayout(activity)
        if (args.containsKey("bg.color")) {
            root.setBackgroundColor(args.getInt("bg.color"))
        }

        // children
        val ctx = requireContext()
        val iv = ScalableImageView(ctx)
        if (args.containsKey("bmp")) {
            val bmp = args.getParcelable<Bitmap>("bmp")
            iv.setImageBitmap(bmp)

            // The height is four times the bitmap's pixel height, but never below the
            // minImageHeight dimension. For example, with a 300 px minimum, a 100 px bitmap gets
            // 400 px and a 50 px one gets 300 px. A null bitmap under "bmp" throws here.
            val minPicHeight = Math.max(bmp!!.height * 4, resources.getDimension(DimenRes.minImageHeight).toInt())
            root.addView(iv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, minPicHeight))
        } else if (args.containsKey("bmp_url")) {
            // With a URL, the root and the image both fill their parent instead of using a
            // computed height.
            root.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            root.addView(iv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            val url = args.getString("bmp_url")
            iv.setImageURL(url!!)
        }
        // When neither image key is present, the layout is returned with no image view.
        return root
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.let { window ->
            window.attributes = window.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
    }

    companion object
}
