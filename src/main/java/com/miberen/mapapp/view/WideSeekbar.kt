package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar for a float value: a [ValueMapper] turns the bar's position into the value (and
 * back) and reports changes made by the user to its [ValueListener].
 */
class WideSeekbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatSeekBar(context, attrs) {

    interface ValueListener {
        fun onValueChanged(value: Float)
    }

    /** Gets each value the user picks: [isUpdating] while dragging, false once the bar is let go. */
    interface ValueChangeListener<T> {
        fun onValueChanged(value: T, isUpdating: Boolean)
    }

    /** Maps the seek bar's position to a value. */
    abstract class ValueMapper {
        protected var bar: WideSeekbar? = null
        private var listener: ValueListener? = null

        internal open fun attach(seekbar: WideSeekbar) {
            bar = seekbar
            seekbar.max = STEPS
        }

        fun setListener(l: ValueListener?) {
            listener = l
        }

        /** Moves the bar to [value]. */
        fun setValue(value: Float) {
            bar?.progress = toProgress(value)
        }

        internal open fun onProgress(progress: Int, isUpdating: Boolean) {
            if (isUpdating) listener?.onValueChanged(toValue(progress))
        }

        abstract fun toValue(progress: Int): Float

        abstract fun toProgress(value: Float): Int
    }

    /** Maps the bar linearly onto [min] .. [max] (0 .. 100 by default). */
    open class LinearValueMapper(private val min: Float = 0f, private val max: Float = 100f) : ValueMapper() {
        override fun toValue(progress: Int): Float = min + (max - min) * progress / STEPS

        override fun toProgress(value: Float): Int =
            (((value - min) / (max - min)) * STEPS).toInt().coerceIn(0, STEPS)
    }

    /** Maps the bar linearly onto [min] .. [max], starting at [initial]. */
    class FloatValueMapper(context: Context, min: Float, max: Float, private val initial: Float) :
        LinearValueMapper(min, max) {
        private var changeListener: ValueChangeListener<Float>? = null

        fun setValueChangeListener(l: ValueChangeListener<Float>?) {
            changeListener = l
        }

        override fun attach(seekbar: WideSeekbar) {
            super.attach(seekbar)
            setValue(initial)
        }

        override fun onProgress(progress: Int, isUpdating: Boolean) {
            super.onProgress(progress, isUpdating)
            changeListener?.onValueChanged(toValue(progress), isUpdating)
        }
    }

    private var mapper: ValueMapper? = null

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) mapper?.onProgress(progress, true)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mapper?.onProgress(seekBar.progress, false)
            }
        })
    }

    fun setValueMapper(vm: ValueMapper) {
        mapper = vm
        vm.attach(this)
    }

    companion object {
        private const val STEPS = 100
    }
}
