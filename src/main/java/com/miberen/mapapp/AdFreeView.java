/*
 * Draws one text string centered in the view, sized from the view's height and shrunk to fit its
 * width. onSizeChanged stores the size and center and then calls updateTextSize; setText repeats
 * that sizing and redraws.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a centered text.
 */
public final class AdFreeView extends View {

    private final Rect textBounds;
    private final Paint textPaint;

    private String text;
    private int width;
    private int height;
    private float centerX, centerY;

    public AdFreeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#fffcfcfc"));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textBounds = new Rect();

        text = "Test Text";
    }

    /**
     * Starts at 85% of the height; if the measured text is wider than the view, the size shrinks
     * to 90% of the fitting ratio. For example, height 100, width 200 and a 400-wide text at size
     * 85 give 85 × 200/400 × 0.9 = 38.25.
     */
    private void updateTextSize() {
        if (text != null) {
            float textSize = height * 0.85f;
            textPaint.setTextSize(textSize);

            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            int txtWidth = textBounds.width();

            if (txtWidth > width) {
                textSize *= width / (float) textBounds.width() * 0.9f;
                textPaint.setTextSize(textSize);
            }
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        if (text != null) {
            // Shifting the center-aligned baseline down by 0.3 × the text size moves the glyphs
            // down so they sit around centerY instead of above it.
            c.drawText(text, centerX, centerY + textPaint.getTextSize() * 0.3f, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        centerX = w / 2f;
        centerY = h / 2f;

        updateTextSize();
    }

    public final void setText(String t) {
        text = t;
        updateTextSize();
        invalidate();
    }

    public final void setTextColor(int clr) {
        textPaint.setColor(clr);
    }
}
