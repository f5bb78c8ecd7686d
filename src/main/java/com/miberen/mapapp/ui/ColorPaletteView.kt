/*
 * Draws the colors of an int-array resource as a grid, as squares or circles, and lets the user
 * pick one by tapping. The grid has three columns when the view is at least as tall as it is wide,
 * and three rows otherwise. onSizeChanged derives the orientation, grid size, cell size and
 * centering origin, and colorAt, onDraw and onTouchEvent all read them. A selection made by color
 * before the first size is known is parked in pendingIndex and replayed later. The selection is
 * stored as a row and column, reported to colorSelectListener on tap and on restore, and saved
 * with the orientation.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import color.ColorSelectListener
import app.util.ColorUtil
import app.util.ErrorLog
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.DrawableIds
import kotlin.math.min
import res.AttrRes
import res.ColorRes
import res.Dimens

class ColorPaletteView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class DisplayMode {
        Rectangles,
        Circles
    }

    /**
     * Any assignment, even of 0, turns on hasDefaultColor. In circle mode an unselected cell
     * holding this color then gets a small dot.
     */
    var defaultColor: Int = 0
        set(value) {
            hasDefaultColor = true
            field = value
        }

    /**
     * Set from the layout attribute in init or by setColorPalette. While it is null, onDraw draws
     * nothing and colorAt yields white.
     */
    private var colors: IntArray? = null
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var columns = 0
    private var rows = 0
    private var cellSize = 0f

    /**
     * Top-left corner of the grid, chosen in onSizeChanged so the grid sits centered in the view.
     */
    private var originX = 0f
    private var originY = 0f

    // 0: three columns (height >= width), 1: three rows (width > height)
    private var orientation = 0

    var colorSelectListener: ColorSelectListener? = null

    private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }
    private val selectionPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#ccffffff")
        strokeWidth = resources.getDimension(DimenRes.selectionStrokeWidth)
        isAntiAlias = true
    }
    private val borderPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, ColorRes.paletteBorder)
        strokeWidth = resources.getDimension(DimenRes.borderStrokeWidth)
        isAntiAlias = true
    }
    private val dotPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, ColorRes.paletteBorder)
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    var displayMode: DisplayMode = DisplayMode.Rectangles

    private val spacing: Float = resources.getDimension(Dimens.paletteSpacing)

    private var selectedRow = -1
    private var selectedColumn = -1
    private var hasSelection = false
    private var hasDefaultColor = false
    /**
     * Palette index waiting for the first layout; -1 means nothing is pending.
     */
    private var pendingIndex = -1

    private val cellRect = RectF()

    init {
        if (attrs != null) {
            loadPalette(attrs)
        }
    }

    private val selectionDrawable: Drawable? = ContextCompat.getDrawable(context, DrawableIds.selectionMarker)

    init {
        val markerSize = resources.getDimensionPixelSize(Dimens.selectionMarkerSize)
        // Bounds are centered on (0,0) so drawSelectionMarker only has to translate the canvas to
        // a cell center before drawing.
        selectionDrawable?.setBounds(-markerSize, -markerSize, markerSize, markerSize)
    }

    private fun drawSelectionMarker(canvas: Canvas, x: Float, y: Float) {
        val markerDrawable = selectionDrawable ?: return
        canvas.save()
        canvas.translate(x, y)
        markerDrawable.draw(canvas)
        canvas.restore()
    }

    /**
     * Maps a cell to a palette index. In orientation 0 the mapping is row-major with three
     * columns, so row 2, col 1 gives 7. In orientation 1 it is column-major with three rows, so
     * col 2, row 1 also gives 7. An index past the array end yields white.
     */
    private fun colorAt(row: Int, col: Int) = colors?.let { arr ->
        val index = if (orientation == 0) {
            (row * 3) + col
        } else {
            (col * 3) + row
        }
        if (index >= 0 && index < arr.size)
            arr[index]
        else
            Color.WHITE
    } ?: Color.WHITE

    private fun loadPalette(attrs: AttributeSet) = try {
        // Reads the palette resource id from the "colorpalette" attribute in the app's own
        // namespace and falls back to AttrRes.defaultColorPalette. Any failure is logged and
        // leaves colors null.
        val resId = attrs.getAttributeResourceValue("http://miberen.com", "colorpalette", AttrRes.defaultColorPalette)
        colors = resources.getIntArray(resId)
    } catch (e: Exception) {
        ErrorLog.logException(e)
    }

    fun setSelectedColor(color: Int) {
        val list = colors ?: return
        var idx = -1
        // The first matching entry wins. If nothing matches, idx stays -1,
        // setSelectedColorFromIndex ignores it, and any earlier selection is kept.
        for (i in list.indices) {
            if (list[i] == color) {
                idx = i
                hasSelection = true
                break
            }
        }

        setSelectedColorFromIndex(idx)
    }

    private fun setSelectedColorFromIndex(index: Int) {
        // Before onSizeChanged, columns and rows are still 0, so the index cannot be placed yet.
        // It is stored and replayed from onSizeChanged.
        if (columns == 0 || rows == 0) {
            pendingIndex = index
            return
        }

        if (index != -1) {
            // Inverse of colorAt. With 12 colors, index 7 becomes col 1, row 2 in the 3x4 portrait
            // grid and col 2, row 1 in the 4x3 landscape grid. minOf clamps trailing indexes that
            // fall outside the full grid.
            if (orientation == 0) {
                selectedColumn = minOf(index % columns, columns - 1)
                selectedRow = minOf(index / columns, rows - 1)
            } else {
                selectedColumn = minOf(index / rows, columns - 1)
                selectedRow = minOf(index % rows, rows - 1)
            }

            // Schedules a redraw without requiring the caller to be on the UI thread.
            postInvalidate()
        }
    }

    val selectedColor: Int
        get() = if (selectedColumn != -1 && selectedRow != -1) {
            colorAt(selectedRow, selectedColumn)
        } else
            -1

    override fun onDraw(canvas: Canvas) {
        colors?.let { arr ->
            val max = arr.size
            var iter = 0
            for (row in 0 until rows) {
                for (col in 0 until columns) {
                    if (iter > max) return

                    // Each cell is offset by whole cell-plus-spacing steps from the centered
                    // origin.
                    val left = originX + col * cellSize + col * spacing
                    val top = originY + row * cellSize + row * spacing
                    cellRect.set(left, top, left + cellSize, top + cellSize)

                    val color = colorAt(row, col)
                    fillPaint.color = color
                    if (displayMode == DisplayMode.Circles) {
                        val r = cellSize / 2f
                        val cx = cellRect.centerX()
                        val cy = cellRect.centerY()
                        canvas.drawCircle(cx, cy, r, fillPaint)
                        // The border circle is pulled in by its stroke width so it stays inside
                        // the filled disc.
                        canvas.drawCircle(cx, cy, r - borderPaint.strokeWidth, borderPaint)

                        if (hasSelection && selectedColumn == col && selectedRow == row) {
                            // Picks a contrast color for the selection ring so it stays visible on
                            // any fill.
                            selectionPaint.color = ColorUtil.getContrastColor(fillPaint.color)
                            canvas.drawCircle(cx, cy, r - selectionPaint.strokeWidth, selectionPaint)

                            drawSelectionMarker(canvas, cx, cy)
                        } else if (hasDefaultColor && color == defaultColor) {
                            // The default-color dot has a radius of one ninth of the cell radius.
                            canvas.drawCircle(cx, cy, r / 9f, dotPaint)
                        }

                    } else {
                        canvas.drawRect(cellRect, fillPaint)
                        if (selectedColumn == col && selectedRow == row) {
                            selectionPaint.color = ColorUtil.getContrastColor(fillPaint.color)
                            canvas.drawRect(cellRect, selectionPaint)
                            drawSelectionMarker(canvas, cellRect.centerX(), cellRect.centerY())
                        }
                    }

                    iter++
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // The grid shape below mirrors onSizeChanged, but it is decided from the offered sizes
        // before any real size exists.
        val iters = colors?.size ?: 0

        val maxCellSize: Float

        val rows: Int
        val columns: Int

        if (widthSize > heightSize) {
            columns = iters / 3
            rows = 3
            // Example: width 300, spacing 10, 12 colors in portrait gives 3 columns and a cell of
            // (300 - 5*10)/3 ≈ 83.3. The palette height is then 83.3*4 + 4*10 ≈ 373.
            maxCellSize = (widthSize - (columns + 2) * spacing) / columns.toFloat()
        } else {
            columns = 3
            rows = iters / 3
            maxCellSize = (widthSize - (columns + 2) * spacing) / columns.toFloat()
        }

        val paletteHeight = maxCellSize * rows + rows * spacing

        // With a fixed width and a height cap, the view shrinks to the palette height when that
        // fits. Otherwise it falls through to the default measurement.
        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST) {
            if (paletteHeight < heightSize) {
                setMeasuredDimension(widthSize, paletteHeight.toInt())
                return
            }
        } else if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
            // When both sides are capped, the view takes 75% of the side judged to limit the grid,
            // then derives the other side from the resulting cell size and spacing.
            if (columns * widthSize > rows * heightSize) {
                val w = (widthSize * 0.75f).toInt()
                val h = (w - (columns + 2) * spacing) / columns * rows.toFloat() + rows * spacing
                setMeasuredDimension(w, h.toInt())
            } else {
                val h = (heightSize * 0.75f).toInt()
                val w = (h - (rows + 2) * spacing) / rows * columns.toFloat() + columns * spacing
                setMeasuredDimension(w.toInt(), h)
            }
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        val savedState = state

        super.onRestoreInstanceState(savedState.superState)

        // A selection is restored only when both coordinates were saved.
        if (savedState.selectedColumn != -1 && savedState.selectedRow != -1) {
            // If the view's shape flipped since saving, row and column are swapped, because
            // colorAt's index (row*3+col) in one orientation equals (col*3+row) in the other.
            if (orientation == savedState.orientation) {
                selectedColumn = savedState.selectedColumn
                selectedRow = savedState.selectedRow
            } else {
                selectedColumn = savedState.selectedRow
                selectedRow = savedState.selectedColumn
            }

            // Tells the listener about the restored color as if it had just been tapped.
            colorSelectListener?.onColorSelected(selectedColor)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val p = super.onSaveInstanceState()

        // Without a selection, only the plain superclass state is returned. onRestoreInstanceState
        // then sees no SavedState and simply forwards it.
        if (p == null || selectedColumn == -1 || selectedRow == -1) return p

        val ss = SavedState(p)
        ss.orientation = orientation
        ss.selectedColumn = selectedColumn
        ss.selectedRow = selectedRow

        return ss
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // A square view counts as orientation 0, with three columns.
        orientation = if (w > h) {
            1
        } else
            0

        val count = colors?.size ?: 0

        if (orientation == 0) {
            columns = 3
            // Integer division drops a remainder, so with 13 colors the grid is 3x4 and the 13th
            // color is never shown or selectable.
            rows = count / 3
        } else {
            rows = 3
            columns = count / 3
        }

        // Each axis reserves count+2 gaps of spacing, and the smaller fit wins so cells stay
        // square. For 300x500, spacing 10 and 12 colors, the width gives (300-50)/3 ≈ 83.3 and the
        // height gives (500-60)/4 = 110, so cells are 83.3. The origin is then (300-270)/2 = 15
        // and (500-363.3)/2 ≈ 68.3.
        val maxCellWidth = (viewWidth - (spacing * (columns + 2))) / columns
        val maxCellHeight = (viewHeight - (spacing * (rows + 2))) / rows
        cellSize = min(maxCellWidth, maxCellHeight)

        originX = (viewWidth - (cellSize * columns + (columns - 1) * spacing)) / 2f
        originY = (viewHeight - (cellSize * rows + (rows - 1) * spacing)) / 2f

        // The pending value is cleared before replaying so the replay cannot re-queue itself.
        if (pendingIndex != -1) {
            val index = pendingIndex
            pendingIndex = -1
            setSelectedColorFromIndex(index)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every other action, including ACTION_DOWN, is consumed so the gesture keeps coming here
        // until the UP that makes the selection.
        if (event.action != MotionEvent.ACTION_UP) return true

        // Divides by one cell plus one gap, so a tap in a gap belongs to the cell on its left or
        // above. With origin 15 and cell 83.3, x = 120 gives 105/93.3 → col 1.
        val col = ((event.x - originX) / (cellSize + spacing)).toInt()
        if (col < 0 || col >= columns) return false

        val row = ((event.y - originY) / (cellSize + spacing)).toInt()
        if (row < 0 || row >= rows) return false

        val color = colorAt(row, col)

        selectedColumn = col
        selectedRow = row
        hasSelection = true

        invalidate()

        // The listener receives the tapped color itself, which may be white if the cell has no
        // palette entry.
        colorSelectListener?.onColorSelected(color)

        return true
    }

    fun setColorPalette(intArrayResId: Int) {
        // Rows, columns and cell size are recomputed only in onSizeChanged.
        this.colors = resources.getIntArray(intArrayResId)
    }

    /**
     * Holds the selection and the orientation it was made in, so onRestoreInstanceState can swap
     * the coordinates if the shape changed.
     */
    private class SavedState : BaseSavedState {

        var selectedColumn = -1
        var selectedRow = -1
        var orientation = -1

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // The read order must match writeToParcel exactly: column, row, then orientation.
            selectedColumn = parcel.readInt()
            selectedRow = parcel.readInt()
            orientation = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedColumn)
            out.writeInt(selectedRow)
            out.writeInt(orientation)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }

        }

    }

    companion object

}
