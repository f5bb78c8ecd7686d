package color

/**
 * Gets the color picked in a color palette or picker.
 */
interface ColorSelectListener {
    fun onColorSelected(color: Int)
}
