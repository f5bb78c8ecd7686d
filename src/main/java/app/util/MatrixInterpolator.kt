package app.util

import android.graphics.Matrix

/**
 * Simple linear interpolator between the values of two [Matrix] instances.
 *
 * The interpolated values for a given factor are written into a provided [FloatArray]
 * that can be passed to a [Matrix].
 *
 * @constructor Creates a new matrix interpolator providing the start and end [Matrix]
 */
class MatrixInterpolator {

    private lateinit var srcValues: FloatArray
    private lateinit var dstValues: FloatArray
    private lateinit var deltas: FloatArray

    constructor()

    constructor(src: Matrix, dst: Matrix) {
        computeDeltas(src, dst)
    }

    fun interpolate(t: Float, reuse: FloatArray) {
        for (i in deltas.indices) {
            reuse[i] = srcValues[i] + deltas[i] * t
        }
    }

    fun computeDeltas(src: Matrix, dst: Matrix) {
        srcValues = FloatArray(9).also {
            src.getValues(it)
        }
        dstValues = FloatArray(9).also {
            dst.getValues(it)
        }
        deltas = FloatArray(9).also {
            for (i in it.indices) {
                it[i] = dstValues[i] - srcValues[i]
            }
        }
    }

}
