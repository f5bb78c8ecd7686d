/*
 * Draws a route arrow rotated to a route instruction's turn direction and, when enabled, the
 * instruction text below it. onSizeChanged sets up the arrow path and the centre point, so onDraw
 * relies on a size change having happened first. The arrow is filled and then outlined with two
 * paints that share a stroke width and round joins. Only the route instruction is carried across
 * state saving, inside a SavedState parcel.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.miberen.mapapp.AppColors;
import com.miberen.mapapp.AppDimens;
import geo.RouteInstruction;
import com.miberen.mapapp.views.RouteArrowPaths;

/**
 * A view for showing a route instruction arrow and, optionally, the instruction text.
 *
 */
public final class RouteSignView extends View {

    private final Paint textPaint;
    private final Paint fillPaint;
    private final Paint strokePaint;

    private Path arrowPath;
    private RouteInstruction routeInstruction;
    private float centerX;
    private float centerY;
    private boolean showRouteInstructionText;
    /**
     * Full view height, kept for placing the instruction text.
     */
    private int height;

    public RouteSignView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(ContextCompat.getColor(context, AppColors.routeSignFill));
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(getResources().getDimension(AppDimens.routeSignStrokeWidth));

        // Copies the fill paint's antialiasing, stroke width and join, then switches to
        // outline-only style and its own colour.
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, AppColors.routeSignStroke));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(AppDimens.routeSignTextSize));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // Saving and restoring limit the translate and rotate to the arrow, so the text is drawn
        // in unrotated view coordinates.
        c.save();
        c.translate(centerX, centerY);

        if (this.routeInstruction != null) {
            // Without an instruction, the arrow is drawn unrotated.
            float angleDeg = this.turnAngle(routeInstruction.getTurnDirection());
            c.rotate(angleDeg);
        }

        // Fill first and stroke second, so the outline stays visible on top of the filled shape.
        c.drawPath(arrowPath, fillPaint);
        c.drawPath(arrowPath, strokePaint);

        c.restore();

        // The text baseline sits one text size above the bottom edge, centred horizontally; height
        // 200 with 24 px text puts it at 176.
        if (showRouteInstructionText) {
            if (routeInstruction != null)
                c.drawText(routeInstruction.getInstructionText(), centerX, height - textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.height = h;
        this.centerX = w / 2f;
        this.centerY = h / 2f;

        // The arrow is scaled to 95% of the shorter side so it fits in either orientation; a 300 ×
        // 200 view gives a scale of 190.
        float scale = Math.min(w, h) * 0.95f;

        this.arrowPath = RouteArrowPaths.INSTANCE.createArrow(scale);
    }

    /**
     * Maps turn codes −3 to 3 to 45° steps; negative codes rotate counterclockwise because
     * positive Canvas angles turn clockwise, so −2 gives −90°. Any other code leaves the arrow
     * unrotated.
     */
    private float turnAngle(int turnType) {
        switch (turnType) {
            case -1:
                return -45f;

            case -2:
                return -90f;

            case -3:
                return -135f;

            case 1:
                return 45f;

            case 2:
                return 90f;

            case 3:
                return 135f;

            default:
                return 0f;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Without an instruction or without a super state, the plain super state is returned and
        // restoring takes the non-SavedState path.
        if (superState != null && this.routeInstruction != null) {
            return new SavedState(superState, this.routeInstruction);
        }
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState rst = (SavedState) state;

        // The wrapped super state must go back to View before the extra field is applied.
        super.onRestoreInstanceState(rst.getSuperState());

        // A null instruction in the parcel keeps whatever instruction is currently set.
        if (rst.getRouteInstruction() != null) {
            this.routeInstruction = rst.getRouteInstruction();
        }
    }

    /**
     * Stores the instruction only; no redraw is requested, so it appears on the next draw.
     */
    public final void setRouteInstruction(RouteInstruction value) {
        this.routeInstruction = value;
    }

    public final void setShowRouteInstructionText(boolean show) {
        this.showRouteInstructionText = show;
    }

    private static final class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final RouteInstruction routeInstruction;

        private SavedState(Parcel in) {
            super(in);
            // Read right after the base state, in the order writeToParcel writes it; the class
            // loader lets the parcel locate the RouteInstruction class.
            RouteInstruction ri = in.readParcelable(SavedState.class.getClassLoader());
            this.routeInstruction = ri;
        }

        public SavedState(Parcelable superState, RouteInstruction routeInstruction) {
            super(superState);

            this.routeInstruction = routeInstruction;
        }

        public final RouteInstruction getRouteInstruction() {
            return routeInstruction;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // With flags 0, the instruction is written as plain parcelable data after the base
            // state.
            out.writeParcelable(this.routeInstruction, 0);
        }
    }
}
