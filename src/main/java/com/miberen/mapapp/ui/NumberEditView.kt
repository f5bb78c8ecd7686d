/*
 * Lets the user pick an integer between minVal and maxVal by typing or with minus and plus
 * buttons, and reports accepted changes to valueChangedListener. The three range properties share
 * the initializing flag: while init reads the XML attributes their setters only store values,
 * because the child views do not exist yet. After that the value setter is the single gate that
 * rejects out-of-range or unchanged numbers, rewrites the text, updates the buttons and notifies
 * the listener. Typed text and button clicks both flow back into that setter.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.StyleableRes
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import strings.StringUtils
import app.util.ErrorLog

/**
 * View to input a numeric value.
 */
class NumberEditView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(ctx, attrs, defStyle) {

    /**
     * Interface definition for a callback to be invoked when the value is changed.
     */
    interface OnValueChangedListener {
        /**
         * Called when the value has changed.
         */
        fun onValueChanged(value: Int)
    }

    /** The minimum value. */
    var minVal: Int = 0
        set(min) {
            // During attribute reading the value is stored unchecked and no views are touched,
            // since the children are not inflated yet.
            if (initializing) {
                field = min
                return
            }

            // A minimum above the current maximum is ignored; a value below the new minimum is
            // raised to it through the value setter, which notifies the listener.
            if (min > maxVal) {
                return
            }

            field = min

            if (value < min) {
                value = min
            }

            updateHint()
        }


    var valueChangedListener: OnValueChangedListener? = null

    /** The maximum value. */
    var maxVal: Int = 100
        set(max) {
            if (initializing) {
                field = max
                return
            }

            if (max < minVal) {
                return
            }

            field = max

            // Lowering the maximum under the current value clamps the value down through its
            // setter, e.g. value 80 with a new max of 60 becomes 60 and fires the listener.
            if (value > max) {
                value = max
            }

            updateHint()
        }

    /** The value. */
    var value: Int = 50
        set(v) {
            if (initializing) {
                field = v
                return
            }

            // Example with range 0..100 and value 50: setting 150 is ignored and the text stays,
            // setting 50 again is ignored and fires no callback.
            if (v > maxVal || v < minVal || field == v) {
                return
            }

            // The field is assigned before setText because setText re-enters this setter through
            // the TextWatcher, and the equality check then ends that loop.
            field = v

            if (inputEdit.text.toString() != v.toString()) {
                inputEdit.setText(v.toString())
                inputEdit.setSelection(inputEdit.length())
            }
            updateButtons()

            valueChangedListener?.onValueChanged(v)
        }

    /**
     * True only while init reads XML attributes; makes all three range setters skip checks and
     * view updates.
     */
    private var initializing = false

    /** The hint text. */
    var hintText: String? = null

    private val inputLayout: TextInputLayout
    private val inputEdit: TextInputEditText
    private val minusButton: ImageButton
    private val plusButton: ImageButton

    init {
        if (attrs != null) {
            initializing = true
            val a = context.obtainStyledAttributes(attrs, StyleableRes.numberEditAttrs)
            if (a.hasValue(StyleableRes.minValAttr)) {
                // No range checks run here, so the XML min, max and value are stored exactly as
                // given.
                minVal = a.getInt(StyleableRes.minValAttr,  minVal)
            }
            if (a.hasValue(StyleableRes.maxValAttr)) {
                maxVal = a.getInt(StyleableRes.maxValAttr,  maxVal)
            }
            if (a.hasValue(StyleableRes.valueAttr)) {
                value = a.getInt(StyleableRes.valueAttr, value)
            }
            if (a.hasValue(StyleableRes.hintAttr)) {
                hintText = a.getString(StyleableRes.hintAttr)
            }
            a.recycle()
            initializing = false
        }

        orientation = HORIZONTAL

        // Inflating with this as the root attaches the children here, so the findViewById calls
        // below can find them.
        View.inflate(context, ResourceIdBlockA.numberEditLayout, this)

        inputLayout = findViewById(IdRes.numberEditInputLayout)
        inputEdit = findViewById(IdRes.numberEditInput)
        minusButton = findViewById(IdRes.numberEditMinus)
        plusButton = findViewById(IdRes.numberEditPlus)

        minusButton.setOnClickListener {
            try {
                // Steps from the displayed text rather than the stored value, e.g. text 5 with min
                // 0 becomes 4; unparsable text is replaced by the last accepted value instead.
                val value = inputEdit.text.toString().toInt()
                if (value > minVal) {
                    this.value = value - 1
                    inputEdit.setText(this.value.toString())
                    updateButtons()
                }
            } catch (e: NumberFormatException) {
                inputEdit.setText(value.toString())
                ErrorLog.logException(e)
            }
        }

        plusButton.setOnClickListener {
            try {
                val value = inputEdit.text.toString().toInt()
                if (value < maxVal) {
                    this.value = value + 1
                    inputEdit.setText(this.value.toString())
                    updateButtons()
                }
            } catch (e: NumberFormatException) {
                inputEdit.setText(value.toString())
                ErrorLog.logException(e)
            }
        }

        inputEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // Each edit passes through the value setter, so out-of-range text stays
                    // visible but is not accepted, while non-numeric text, including a cleared
                    // field, is replaced by the last accepted value.
                    value = s.toString().toInt()
                } catch (e: NumberFormatException) {
                    // This setText re-enters the watcher with a number the setter already holds,
                    // so it is ignored as unchanged.
                    inputEdit.setText(value.toString())
                    ErrorLog.logException(e)
                }
            }
        })

        hintText?.let {
            inputLayout.hint = it
        }
        updateHint()
        updateButtons()
        // Writing the initial text triggers the watcher, which passes the same number to the
        // setter and is ignored as unchanged.
        inputEdit.setText(value.toString())
    }

    /** Update the states of the increment and decrement buttons. */
    private fun updateButtons() {
        // Example with range 0..10: at 0 minus is disabled and plus enabled, at 10 the reverse.
        minusButton.isEnabled = value > minVal
        plusButton.isEnabled = value < maxVal
    }

    /** Update the hint text with a range message. */
    private fun updateHint() {
        // A non-blank hint gives e.g. "Count (0..10)"; a null or blank hint shows only "0..10".
        inputEdit.hint = if (hintText?.let { StringUtils.isBlank(it) } == false) {
            "$hintText ($minVal..$maxVal)"
        } else {
            "$minVal..$maxVal"
        }
    }
}
