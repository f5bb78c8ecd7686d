package app.bottomsheet

/**
 * A bottom sheet that shows one feature (a location, a point ...), handed over with [setData]
 * before the sheet is shown.
 */
abstract class FeatureBottomSheetFragment<T> : BottomSheetFragment<T>() {

    /** The feature shown by this sheet, or null before [setData]. */
    protected var featureInfo: T? = null

    fun setData(data: T) {
        featureInfo = data
    }
}
