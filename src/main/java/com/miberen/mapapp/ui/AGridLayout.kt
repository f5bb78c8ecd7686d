/*
 * Lays out children in a fixed grid of rows and cols where every cell gets an equal share of the
 * layout's size, whatever the child's content. onMeasure computes the cell sizes into colWidth,
 * rowHeight and their floored integer forms, measures each child exactly to its cell, and onLayout
 * then places each child from those cached sizes and its GridLayoutParams, so measure must run
 * before layout. Helper lookups map between child index and (column, row) in row-major order. An
 * optional GestureDetector sees touch events before the children do.
 */
package com.miberen.mapapp.ui

import app.math.MathHelper
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.Styleables
import kotlin.math.floor

/**
 * A simple auto layout that has rows and cols and where it fits all cells
 * no matter what the cell's content is...
 */
class AGridLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    /**
     * When set and it consumes an event, dispatchTouchEvent returns before the children see it.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Chooses the float-based placement branch in onLayout; nothing shown here sets it to true.
     */
    private var distributeEven = false
    /**
     * Floored cell width from onMeasure, e.g. a width of 301 with 2 cols gives colWidth 150.5 and
     * 150 here.
     */
    private var itemWidthRounded = 0
    private var itemHeightRounded = 0

    /**
     * The row count. Must be greater 0.
     */
    var rows: Int = 2
        set(rowCount) {
            if (rowCount < 1) throw IllegalArgumentException("Row count must be greater 0!")
            field = rowCount
        }

    /**
     * The column count. Must be greater 0.
     */
    var cols: Int = 2
        set(colCount) {
            if (colCount < 1) throw IllegalArgumentException("Column count must be greater 0!")
            field = colCount
        }

    /**
     * Unrounded cell width and height, recomputed on every onMeasure from the full spec sizes with
     * padding not subtracted.
     */
    var colWidth = 0f
        private set
    var rowHeight = 0f
        private set

    init {
        val styleAttrs = context.obtainStyledAttributes(
            attrs,
            Styleables.AGridLayout, defStyle, 0
        )

        // The attribute defaults are 1, so a layout inflated without them gets a 1x1 grid rather
        // than the property default of 2; a value below 1 makes the setter throw here.
        rows = styleAttrs.getInt(Styleables.AGridLayoutRows, 1)
        cols = styleAttrs.getInt(Styleables.AGridLayoutCols, 1)

        styleAttrs.recycle()
    }

    /**
     * Index helpers assume row-major order: with cols = 3, index 7 is column 7 % 3 = 1 and row 7 /
     * 3 = 2, and getIndex(1, 2) gives back 2 * 3 + 1 = 7.
     */
    private fun getColumn(viewIndex: Int): Int {
        return viewIndex % cols
    }

    private fun getIndex(col: Int, row: Int): Int {
        return row * cols + col
    }

    private fun getRow(viewIndex: Int): Int {
        return viewIndex / cols
    }

    /**
     * Returning false for other params makes ViewGroup convert them with
     * generateLayoutParams(LayoutParams) when a child is added.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean {
        return p is GridLayoutParams
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector?.let {
            if (it.onTouchEvent(ev)) return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Get child view at given row and column.
     *
     * @param col The column
     * @param row The row
     * @return The matching child view or `null` if there is no view at the given position.
     */
    fun getView(col: Int, row: Int): View? {
        // Looks up by child order, not by the cell stored in each child's layout params; a column
        // beyond cols wraps into the next row's index, and only a too-large index returns null.
        val index = getIndex(col, row)
        if (index < childCount) return getChildAt(index)
        return null
    }

    /**
     * Get the child (cell) of the screen location or `null` if none matches.
     *
     * @param x The horizontal position.
     * @param y The vertical position.
     * @return The matching child or `null` if none matches.
     */
    fun getViewAtScreenLocation(x: Int, y: Int): View? {
        // getHitRect reports each child's bounds in this layout's coordinate space, so x and y are
        // compared there; the first child in index order that contains the point wins.
        val r = Rect()
        val count = childCount

        for (i in 0 until count) {
            val child = getChildAt(i)
            child.getHitRect(r)
            if (r.contains(x, y)) return child
        }
        return null
    }

    /**
     * Get the column and row position of the given child.
     *
     * @param view The child view.
     * @param reuse The array to reuse.
     * @return True if the position could be retrieved, false if not, e.g. the child does not match.
     */
    fun getViewPosition(view: View?, reuse: IntArray): Boolean {
        // reuse needs at least two slots: column goes to index 0 and row to index 1, and it is
        // left untouched when false is returned.
        if (null == view) return false
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (view == child) {
                reuse[0] = getColumn(i)
                reuse[1] = getRow(i)
                return true
            }
        }
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child: View = getChildAt(i)
            val lp = child.layoutParams as GridLayoutParams

            // Float branch: origins come from the unrounded colWidth/rowHeight and are then
            // converted, while the size always uses the floored item size, so every child is
            // exactly one cell and spans are ignored.
            if (distributeEven) {
                val left = lp.row2 * colWidth
                val top = lp.rowSpan * rowHeight
                val left2 = MathHelper.floatToInt(left) + lp.leftMargin
                val top2 = MathHelper.floatToInt(top) + lp.topMargin

                val right2 = left2 + itemWidthRounded - lp.leftMargin - lp.rightMargin
                val bottom2 = top2 + itemHeightRounded - lp.topMargin - lp.bottomMargin
                child.layout(left2, top2, right2, bottom2)
            } else {
                // Integer branch: row2 and rowSpan hold the column and row index, so a child at
                // column 1 with 150px cells and no margins starts at x = 150.
                val left = lp.row2 * itemWidthRounded + lp.leftMargin
                val top = lp.rowSpan * itemHeightRounded + lp.topMargin
                // A child in the last column or row stretches to the layout's edge, absorbing the
                // remainder lost by flooring: width 301 with 2 cols gives cells 0–150 and 150–301.
                val right = if (lp.row2 < cols - 1) {
                    itemWidthRounded * lp.columnSpan + left - lp.leftMargin - lp.rightMargin
                } else {
                    width - lp.rightMargin
                }
                val bottom = if (lp.rowSpan < rows - 1) {
                    itemHeightRounded * lp.column2 + top - lp.topMargin - lp.bottomMargin
                } else {
                    height - lp.bottomMargin
                }
                child.layout(left, top, right, bottom)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val hPadding = paddingLeft + paddingRight
        val vPadding = paddingTop + paddingBottom
        // Target size for a dimension that is not EXACTLY: when one side is unconstrained the
        // other side's size is used, otherwise the smaller of the two, giving a square content
        // area.
        val desiredSize = if (widthMode == MeasureSpec.UNSPECIFIED) {
            heightSize - vPadding
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            widthSize - hPadding
        } else {
            minOf(widthSize - hPadding, heightSize - vPadding)
        }

        val gridWidth = if (widthMode == MeasureSpec.EXACTLY) widthSize else desiredSize + hPadding
        val gridHeight = if (heightMode == MeasureSpec.EXACTLY) heightSize else desiredSize + vPadding

        colWidth = gridWidth / cols.toFloat()
        rowHeight = gridHeight / rows.toFloat()

        itemWidthRounded = floor(colWidth.toDouble()).toInt()
        itemHeightRounded = floor(rowHeight.toDouble()).toInt()

        val count = childCount

        for (i in 0 until count) {
            val child: View = getChildAt(i)
            val lp = child.layoutParams as GridLayoutParams

            // Have the child measure *within* the confines of the cell
            measureChildWithMargins(
                child,
                MeasureSpec.makeMeasureSpec(
                    itemWidthRounded * lp.columnSpan,
                    MeasureSpec.EXACTLY
                ),
                0,
                MeasureSpec.makeMeasureSpec(
                    itemHeightRounded * lp.column2,
                    MeasureSpec.EXACTLY
                ),
                0
            )
        }

        // Example: width AT_MOST 400 and height EXACTLY 300 without padding give desiredSize
        // min(400, 300) = 300 and a 300x300 result.
        setMeasuredDimension(gridWidth, gridHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setGestureDetector(gd: GestureDetector) {
        gestureDetector = gd
    }

    class GridLayoutParams : MarginLayoutParams {

        /**
         * The column of this child's cell.
         */
        var row2 = 0
            private set

        /**
         * How many columns does this views child span?
         */
        var columnSpan = 1
            private set

        /**
         * The row of this child's cell.
         */
        var rowSpan = 0
            private set

        /**
         * How many rows does this views child span?
         */
        var column2 = 1
            private set

        /**
         * Create with the given row/screen-position and how many rows/columns the
         * views child spans.
         *
         * @param column The screen column.
         * @param row The screen row.
         * @param columnSpan How many screen columns the views cell spans.
         * @param rowSpan How many screen rows the views cell spans.
         */
        constructor(column: Int, row: Int, columnSpan: Int = 1, rowSpan: Int = 1) : super(
            MATCH_PARENT,
            MATCH_PARENT
        ) {
            // Values are stored as the fields stand: row2 gets the column, rowSpan the row and
            // column2 the row span, and onMeasure and onLayout read them in that sense.
            this.row2 = column
            this.rowSpan = row
            this.columnSpan = columnSpan
            this.column2 = rowSpan
        }

        /**
         * Copies only margins and size; the cell stays at column 0, row 0 with spans of 1.
         */
        constructor(p: LayoutParams) : super(p)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            val styleAttrs = context.obtainStyledAttributes(
                attrs,
                Styleables.AGridLayoutItem, 0, 0
            )

            // Only the cell position is read from XML; columnSpan and column2 keep their default
            // of 1.
            row2 = styleAttrs.getInt(Styleables.AGridLayoutItemColumn, 0)
            rowSpan = styleAttrs.getInt(Styleables.AGridLayoutItemRow, 0)

            styleAttrs.recycle()
        }
    }

    override fun generateDefaultLayoutParams(): GridLayoutParams {
        return GridLayoutParams(0, 0, 1, 1)
    }

    override fun generateLayoutParams(attrs: AttributeSet): GridLayoutParams {
        return GridLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: LayoutParams): GridLayoutParams {
        return GridLayoutParams(p)
    }
}
