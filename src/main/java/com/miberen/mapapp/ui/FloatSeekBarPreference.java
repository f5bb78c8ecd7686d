/*
 * Preference that edits a float bounded by min and max in fixed steps, mapping it to and from the
 * integer progress of a SeekBar. Bounds, step size and display format come from custom attributes;
 * the constructor then creates a SeekBar whose progress 0 maps to min and whose max progress maps
 * to max, and registers this preference as its listener. While dragging, onProgressChanged only
 * reformats the shown text. On release, onStopTrackingTouch asks the change listener and then
 * persists, or rolls the bar and text back when vetoed. onSetInitialValue either restores the
 * persisted float or persists the XML default.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miberen.mapapp.AppLayouts;
import com.miberen.mapapp.util.Logger;

import java.text.DecimalFormat;

import kotlin.math.MathKt;
import kotlin.text.StringsKt;

public final class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Defaults give a 0 to 1 range in tenths; stepScale is the reciprocal of stepSize and is
     * assigned together with it.
     */
    private float max = 1f;
    private float min = 0f;
    private float stepSize = 0.1f;
    private float stepScale = 1f / stepSize;
    private TextView valueView;
    private DecimalFormat format;
    /**
     * Last committed value: the fallback when restoring and the rollback target when a change is
     * vetoed.
     */
    private float value;

    public FloatSeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWidgetLayoutResource(AppLayouts.floatSeekBarPreferenceWidget);

        if (attrs != null) readAttributes(attrs);

        SeekBar seekBar = new SeekBar(context, attrs);
        // With min 0, max 1 and step 0.1, the max progress is round(1 × 10) = 10.
        seekBar.setMax(valueToProgress(max));
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Returns the raw attribute text as written, without resolving resource references.
     */
    private String getStringAttr(AttributeSet attrs, String namespace, String name, String defaultString) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value != null) return value;
        else return defaultString;
    }

    private String resolveStringAttr(Context context, AttributeSet attrs, String namespace, String name, String defaultString) {
        Resources r = context.getResources();

        String value = attrs.getAttributeValue(namespace, name);
        if (value != null) {
            if ((value.length() > 1)
                    && (value.charAt(0) == '@')
                    && (StringsKt.startsWith(value, "@string/", false))
                   ) {
                final String resName = context.getPackageName()
                        + ":"
                        + value.substring(1); // cut off @
                int resId = r.getIdentifier(resName, null, null);
                return r.getString(resId);
            } else {
                return value;
            }
        } else {
            return defaultString;
        }
    }

    private void readAttributes(AttributeSet attrs) {
        // Any failure while parsing, such as a non-numeric steps value, is logged; fields already
        // assigned keep their new values and the rest keep their defaults.
        try {
            String namespace = "http://miberen.com";

            String format;

            max = attrs.getAttributeFloatValue(namespace, "max", 1f);
            min = attrs.getAttributeFloatValue(namespace, "min", 0f);
            attrs.getAttributeValue(namespace, "units");
            // The pattern defaults to "#.#", at most one decimal place.
            format = getStringAttr(attrs, namespace, "formatPattern", "#.#");
            this.format = new DecimalFormat(format);
            String stepMin = attrs.getAttributeValue(namespace, "steps");
            if (stepMin != null) {
                stepSize = Float.parseFloat(stepMin);
                stepScale = 1f / stepSize;
            }

            resolveStringAttr(getContext(), attrs, namespace, "note", null);

        } catch (Exception e) {
            Logger.logException(e, null, 2, null);
        }
    }

    private float progressToValue(int progress) {
        // Snaps to the step grid, then clamps to the range. With min 0.5 and step 0.5 (scale 2),
        // progress 2 gives (2 × 0.5 + 0.5) × 2 = 3, rounded to 3, then divided by 2 = 1.5.
        float value = MathKt.roundToInt((progress * stepSize + min) * stepScale) / stepScale;
        if (value > max) value = max;
        else if (value < min) value = min;
        return value;
    }

    /**
     * Inverse of progressToValue, counting steps from the field this.min, since the parameter
     * shadows it; 1.5 with min 0.5 and scale 2 gives round(1 × 2) = 2.
     */
    private int valueToProgress(float min) {
        return MathKt.roundToInt((min - this.min) * stepScale);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a float, falling back to 0.
        return a != null ? a.getFloat(index, 0f) : null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made from code are ignored; user drags only update the shown text, and
        // nothing is stored until the touch ends.
        if (!fromUser) {
            return;
        }

        float newValue = progressToValue(progress);
        valueView.setText(format.format(newValue));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
        float defValue = 0f;

        if (restoreValue) {
            // Restores the persisted float, falling back to the current in-memory value when none
            // is stored.
            value = getPersistedFloat(value);
        } else {
            // With no default given, both the value and the storage stay untouched.
            if (defaultValueObj == null) {
                return;
            }
            try {
                // A default that is not a Float is logged, and 0 is persisted instead.
                defValue = (Float) defaultValueObj;
            } catch (Exception e) {
                Logger.logException(e, null, 2, null);
            }

            persistFloat(defValue);

            value = defValue;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        float newValue = progressToValue(seekBar.getProgress());
        // The change listener can veto the new value before it is stored.
        if (!callChangeListener(newValue)) {
            // Restore existing state in case the change is not allowed.
            seekBar.setProgress(valueToProgress(value));
            valueView.setText(format.format(value));
        } else {
            value = newValue;
            persistFloat(newValue);
        }
    }
}
