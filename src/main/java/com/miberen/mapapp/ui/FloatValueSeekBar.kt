/*
 * Maps an integer SeekBar onto a float range: progress n stands for minValue + n * step, and the
 * integer max is derived from the range and the step. floatProgress reads and writes through that
 * mapping, so callers work in float values while the base bar keeps whole-number positions. Range
 * and step travel through SavedState across configuration changes, and max is rebuilt from them
 * before the base class restores the progress.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import kotlin.math.roundToInt

class FloatValueSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs),
        SeekBar.OnSeekBarChangeListener {

    /**
     * The min value.
     */
    private var minValue = 0f

    /**
     * The max value.
     */
    private var maxValue = 1.0f

    /**
     * The step value.
     */
    private var step = 0.1f

    init {
        updateMax()
    }

    /**
     * Number of whole steps in the range, truncated; the base bar limits progress to 0..max, so
     * this also bounds floatProgress.
     */
    private fun updateMax() {
        max = ((maxValue - minValue) / step).toInt()
    }

    /**
     * With the defaults, progress 3 gives 0 + 3 * 0.1, about 0.3.
     */
    private fun progressToValue(progress: Int): Float = minValue + (progress * step)

    /**
     * Rounds to the nearest step: 0.34 gives about 3.4 and maps to progress 3; values outside the
     * range are clamped by the base bar when assigned to progress.
     */
    private fun valueToProgress(value: Float): Int {
        val p = (value - minValue) / step
        return p.roundToInt()
    }

    /**
     * Set the progress through the actual float value.
     */
    private fun setFloatValueProgress(value: Float) {
        progress = valueToProgress(value)
    }

    /**
     * The actual, mapped float-value.
     */
    var floatProgress: Float
        get() = progressToValue(progress)
        set(value) {
            progress = valueToProgress(value)
        }


    /**
     * For the 'manual' onSavedInstance()-magic.
     */
    class SavedState : View.BaseSavedState {

        var min = 0f
        var max = 0f
        var step = 0f

        constructor(superState: Parcelable) : super(superState)

        /**
         * Reads the floats in the same order writeToParcel writes them; the two must stay in step.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            min = parcel.readFloat()
            max = parcel.readFloat()
            step = parcel.readFloat()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeFloat(min)
            out.writeFloat(max)
            out.writeFloat(step)
        }

        // required field that makes Parcelables from a Parcel
        companion object {

            @JvmField
            @Suppress("unused")
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * updateMax runs before the base restore so the restored progress is checked against the saved
     * range rather than the default one.
     */
    public override fun onRestoreInstanceState(state: Parcelable) {
        val ss: SavedState = state as SavedState
        minValue = ss.min
        maxValue = ss.max
        step = ss.step
        updateMax()
        super.onRestoreInstanceState(ss.superState)
    }

    /**
     * Returns null without wrapping when the base class has nothing to save.
     */
    public override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        if (superState != null) {
            val ss = SavedState(superState)
            ss.min = minValue
            ss.max = maxValue
            ss.step = step
            return ss
        }
        return null
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    fun setOnFlatSeekbarChangeListener(l: OnFloatValueChangeListener) {
        // Registers the bar itself as its own SeekBar listener.
        setOnSeekBarChangeListener(this)
    }

    interface OnFloatValueChangeListener {

    }
}
