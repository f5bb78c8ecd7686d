/*
 * Image button that reads the fade animation duration integer from resources during construction
 * and otherwise behaves as a plain AppCompat image button.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.miberen.mapapp.AppIntegers;

public final class FadeImageButton extends AppCompatImageButton {
    public FadeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        context.getResources().getInteger(AppIntegers.fadeAnimDuration);
    }
}
