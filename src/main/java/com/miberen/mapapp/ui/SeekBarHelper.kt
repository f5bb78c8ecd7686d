/*
 * Maps a float range onto a SeekBar's integer progress. bind sizes the bar from the range and step
 * scale, wraps it in a SeekBarBinding and moves the thumb to the initial value. The binding then
 * converts in both directions on every value read or write, so the SeekBar's progress is the only
 * stored state. The two top-level conversions instead use a fixed 0..100 progress scale and ignore
 * any binding.
 */
package com.miberen.mapapp.ui

import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * Helper-Class for seekbars with only integer progress values.
 */
object SeekBarHelper {

    fun bind(seekBar: SeekBar, minValue: Float, maxValue: Float, scale: Float, initialValue: Float): SeekBarBinding {
        // toInt truncates, so a range that is not a whole multiple of scale drops its last partial
        // step; 10..20 with scale 0.5 gives max 20.
        seekBar.max = ((maxValue - minValue) / scale).toInt()
        val binding = SeekBarBinding(seekBar, scale, minValue, initialValue)
        seekBar.progress = binding.valueToProgress(initialValue)

        return binding
    }

    fun progressToValue(progress: Int, minValue: Float, maxValue: Float): Float {
        // Treats progress as a percent of the range: with range 0..50, progress 40 gives 20, and
        // valueToProgress(20, 0, 50) gives back 40.
        return minValue + (maxValue - minValue) * (progress / 100f).toFloat()
    }

    fun valueToProgress(value: Float, minValue: Float, maxValue: Float): Int {
        return ((value - minValue) / (maxValue - minValue) * 100.0).roundToInt()
    }

    /**
     *
     * @property minValue The min value for the range.
     * @property scale If the value range is %, the scale would be 0.01.
     */
    class SeekBarBinding(private val seekBar: SeekBar, scale: Float, private val minValue: Float, private val initialValue: Float) {

        /**
         * Stored inverted so conversions multiply by steps per unit. With min 10 and scale 0.5,
         * value 13.3 becomes progress round(3.3 * 2) = 7, which reads back as 7 / 2 + 10 = 13.5.
         */
        private val scale = 1f / scale

        fun valueToProgress(value: Float): Int {
            val range = value - minValue
            return (range * this.scale).roundToInt()
        }

        private fun progressToValue(progress: Int): Float {
            return (progress / this.scale) + minValue
        }

        /**
         * The current value.
         */
        var value: Float
            get() = progressToValue(this.seekBar.progress)
            set(value) {
                seekBar.progress = valueToProgress(value)
            }
    }
}
