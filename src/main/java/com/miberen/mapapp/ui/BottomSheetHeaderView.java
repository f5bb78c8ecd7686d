/*
 * Draws a centred, single-line header text with two parallel horizontal lines on each side, each
 * stopping a fixed gap short of the text. Paints, spacing and text are set up once in the
 * constructor from dimension resources and optional XML attributes. onMeasure and onDraw both
 * measure the current text into the shared textBounds rectangle, so the line ends follow the
 * latest text on every draw. When the parent fixes the width and only caps the height, the view
 * asks for just enough height to fit the text plus vertical padding.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.UiResources;

import kotlin.math.MathKt;

/**
 * A text to use as bottom sheet header.
 *
 */
public final class BottomSheetHeaderView extends View {

    private String headerText;

    private final Paint textPaint;
    private final Paint linePaint;
    /**
     * Horizontal space between the measured edge of the text and the inner end of each pair of
     * lines.
     */
    private final float gap;
    /**
     * How far the upper line of each pair sits above the padded vertical centre.
     */
    private final float lineOffset;

    /**
     * Reused by onMeasure and onDraw so that layout and drawing do not allocate; it holds the
     * bounds of the most recent text measurement.
     */
    private final Rect textBounds;

    public BottomSheetHeaderView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(UiResources.Dimens.bottomSheetHeaderTextSize));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(getResources().getDimension(UiResources.Dimens.bottomSheetHeaderLineWidth));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);

        textBounds = new Rect();

        gap = getResources().getDimension(UiResources.Dimens.bottomSheetHeaderTextGap);
        lineOffset = getResources().getDimension(UiResources.Dimens.bottomSheetHeaderLineOffset);

        // Each attribute overrides its resource default only if present, so an unset textSize
        // keeps the dimension-resource size; a null attrs skips every override.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, UiResources.Styleable.BottomSheetHeaderView);
            if (a.hasValue(UiResources.Styleable.BottomSheetHeaderView_headerText)) setHeaderText(a.getString(UiResources.Styleable.BottomSheetHeaderView_headerText));
            if (a.hasValue(UiResources.Styleable.BottomSheetHeaderView_textColor)) textPaint.setColor(a.getColor(UiResources.Styleable.BottomSheetHeaderView_textColor, Color.WHITE));
            if (a.hasValue(UiResources.Styleable.BottomSheetHeaderView_textSize)) textPaint.setTextSize(a.getDimension(UiResources.Styleable.BottomSheetHeaderView_textSize, textPaint.getTextSize()));
            if (a.hasValue(UiResources.Styleable.BottomSheetHeaderView_lineColor)) linePaint.setColor(a.getColor(UiResources.Styleable.BottomSheetHeaderView_lineColor, Color.WHITE));

            // Recycling hands the TypedArray back to the framework, so it must not be read after
            // this.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        final int w = getWidth();
        final int h = getHeight();
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float bottom = h - getPaddingBottom();
        final float right = w - getPaddingRight();
        // Centres are taken inside the padding box: for width 200 with left padding 10 and right
        // padding 30, the horizontal centre is 10 + 160 / 2 = 90.
        final float centerWidth = left + (right - left) / 2;
        final float centerHeight = top + (bottom - top) / 2;

        super.onDraw(c);

        // A null header is measured and drawn as an empty string with zero width, so the two pairs
        // of lines then end only 2 × gap apart.
        textPaint.getTextBounds(headerText != null ? headerText : "", 0, headerText != null ? headerText.length() : 0, textBounds);
        // CENTER alignment centres the text horizontally; its baseline is half the full height
        // plus the descent, so unlike the lines it ignores padding.
        c.drawText(headerText != null ? headerText : "", centerWidth, h / 2f + textPaint.descent(), textPaint);

        // Each side gets two lines: one lineOffset above the padded centre and one on it.
        final float lineLeftTop = centerHeight - lineOffset;
        // The left pair ends gap pixels before the text's left edge, which lies half the text
        // width left of centre; centre 90, text width 40 and gap 8 give 90 − 20 − 8 = 62.
        final float xEndLeft = centerWidth - textBounds.width() / 2f - gap;
        c.drawLine(left, lineLeftTop, xEndLeft, lineLeftTop, linePaint);
        c.drawLine(left, centerHeight, xEndLeft, centerHeight, linePaint);

        // Mirrors the left side: the right pair starts gap pixels after the text and runs to the
        // padded right edge.
        final float xStartRight = centerWidth + textBounds.width() / 2f + gap;
        c.drawLine(xStartRight, lineLeftTop, right, lineLeftTop, linePaint);
        c.drawLine(xStartRight, centerHeight, right, centerHeight, linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int reqHeight = MeasureSpec.getSize(heightMeasureSpec);

        textPaint.getTextBounds(headerText != null ? headerText : "", 0, headerText != null ? headerText.length() : 0, textBounds);

        // Only an exact width with an at-most height is handled here. The height is the larger of
        // the glyph height and the text size, plus vertical padding: text size 40, glyph height 30
        // and padding 8 + 8 give 56, used if under the limit. Otherwise the default View
        // measurement applies.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.AT_MOST) {
            final int height = MathKt.roundToInt(Math.max((double) textBounds.height(), (double) textPaint.getTextSize()) + getPaddingTop() + getPaddingBottom());
            if (height < reqHeight) {
                setMeasuredDimension(reqWidth, height);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final String getHeaderText() {
        return headerText;
    }

    /**
     * postInvalidate schedules a redraw and may be called from any thread; it does not request a
     * new layout, so a height measured for the old text stays until something else triggers
     * measuring.
     */
    public final void setHeaderText(String value) {
        headerText = value;
        postInvalidate();
    }
}
