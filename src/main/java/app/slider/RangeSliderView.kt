package app.slider

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.slider.RangeSlider

/** A slider with two thumbs that selects a range (Material's [RangeSlider], 0..100 by default). */
class RangeSliderView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : RangeSlider(ctx, attrs) {
    init {
        if (values.isEmpty()) {
            valueFrom = 0f
            valueTo = 100f
            values = listOf(0f, 100f)
        }
    }
}
