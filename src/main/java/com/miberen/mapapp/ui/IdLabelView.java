/*
 * Draws a text inside a bordered circle, centred in the view, through a TextLabel built from the
 * current text. Colours come from resources and optional XML attributes, while text size and
 * border width come only from dimension resources. Each non-null setText rebuilds the label and
 * null drops it; onSizeChanged keeps the centre point that onDraw uses.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.miberen.mapapp.UiResources;

/**
 * A circular view with border and a text.
 */
public final class IdLabelView extends View {

    private int color;
    private int fallbackColor;
    private float textSize;
    private final float borderWidth;

    private String text;

    private float centerX;
    private float centerY;

    private TextLabel label;

    public IdLabelView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        color = ContextCompat.getColor(ctx, UiResources.Colors.idLabelColor);
        fallbackColor = Color.WHITE;
        textSize = getResources().getDimension(UiResources.Dimens.idLabelTextSize);
        borderWidth = getResources().getDimension(UiResources.Dimens.idLabelBorderWidth);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, UiResources.Styleable.IdLabelView);
            if (a.hasValue(UiResources.Styleable.IdLabelView_color)) color = a.getColor(UiResources.Styleable.IdLabelView_color, color);
            if (a.hasValue(UiResources.Styleable.IdLabelView_fallbackColor)) fallbackColor = a.getColor(UiResources.Styleable.IdLabelView_fallbackColor, fallbackColor);
            if (a.hasValue(UiResources.Styleable.IdLabelView_text)) setText(a.getString(UiResources.Styleable.IdLabelView_text));
            a.recycle();
        }

        if (text != null) buildLabel(text);
    }

    /**
     * Creates a fresh label each time, capturing textSize, border width and both colours as they
     * are at this call.
     */
    private void buildLabel(String text) {
        label = new TextLabel(getContext(), text, textSize, fallbackColor, color, Label.HorizontalAlignment.CENTER, Label.VerticalAlignment.CENTER, borderWidth);
        label.setShape(Label.Shape.Circle);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Nothing is drawn until a non-null text has produced a label.
        if (label != null) Label.DefaultImpls.draw(label, c, centerX, centerY, 0f, 8, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The centre is cached here so that onDraw does no layout arithmetic; before the first
        // size change it is 0, 0.
        centerX = w / 2f;
        centerY = h / 2f;
    }

    public final String getText() {
        return text;
    }

    /**
     * Rebuilds or drops the label, then invalidate requests a redraw; unlike postInvalidate,
     * invalidate must be called on the UI thread.
     */
    public final void setText(String value) {
        text = value;
        if (value != null) buildLabel(value);
        else label = null;
        invalidate();
    }
}
