/*
 * Wraps an ImageView in an inflated layout that adds a select-mode overlay and a ViewSwitcher for
 * the checked look. inSelectMode shows or hides the overlay, setChecked flips the switcher, and
 * the image calls go straight to the inner ImageView.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ViewSwitcher
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.ResourceIds

/**
 * An image view with a select mode overlay and a checked state.
 *
 */
class SelectableImageView(ctx: Context, attrs: AttributeSet?) : RelativeLayout(ctx, attrs) {

    private val selectOverlay: View
    private val imageView: ImageView

    var inSelectMode = false
        set(sm) {
            // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
            selectOverlay.visibility = if (sm) View.VISIBLE else View.GONE
            field = sm
        }

    private var checked = false

    private val imageSwitcher: ViewSwitcher

    init {
        View.inflate(ctx, LayoutRes.selectable_image_view, this)
        selectOverlay = findViewById(ResourceIds.select_overlay)
        imageSwitcher = findViewById(ResourceIds.image_switcher)
        imageView = findViewById(ResourceIds.image_view)
    }

    fun setChecked(checked: Boolean) {
        // Child 1 shows the checked look and child 0 the unchecked one.
        imageSwitcher.displayedChild = if (checked) 1 else 0
        this.checked = checked
    }

    fun setImageBitmap(bmp: Bitmap) {
        imageView.setImageBitmap(bmp)
    }

    fun setImageResource(resId: Int) {
        imageView.setImageResource(resId)
    }

    fun getImageView(): ImageView {
        return imageView
    }
}
