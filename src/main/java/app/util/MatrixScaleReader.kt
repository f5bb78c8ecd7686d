package app.util

import android.graphics.Matrix
import kotlin.math.sqrt

/**
 * The [MatrixScaleReader] provides functions to read the scale of a [Matrix] without
 * re-creating instances.
 */
class MatrixScaleReader {

    private val matrixValues = FloatArray(9)

    /**
     * Returns the current scale factor of this [Matrix].
     *
     * @return The scale factor.
     */
    fun getScale(m: Matrix): Float {
        m.getValues(matrixValues)
        val mScaleX = matrixValues[Matrix.MSCALE_X].toDouble()
        val mSkewY = matrixValues[Matrix.MSKEW_Y].toDouble()
        return sqrt(mScaleX * mScaleX + mSkewY * mSkewY).toFloat()
    }

    /**
     * Returns the current scale factor of this [Matrix] by returning a separate value for X.
     *
     * @return the x scale factor
     */
    fun getScaleX(m: Matrix): Float {
        m.getValues(matrixValues)
        return matrixValues[Matrix.MSCALE_X]
    }

    companion object
}
