package app.util

import android.graphics.Color

/**
 * Color helpers for overlays: contrast (black or white), outline and derived contour shades,
 * alpha.
 */
object ColorUtil {

    /** Perceived brightness 0..255 of [color]. */
    private fun brightness(color: Int): Double =
        0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)

    /** Black for light colors, white for dark ones. */
    @JvmStatic
    fun contrastColor(color: Int): Int = if (brightness(color) > 150.0) Color.BLACK else Color.WHITE

    @JvmStatic
    fun getContrastColor(color: Int): Int = contrastColor(color)

    /** [color] moved halfway towards its contrast color (darker for light, lighter for dark colors). */
    @JvmStatic
    fun outlineColor(color: Int): Int = blend(color, contrastColor(color), 0.5f)

    /** A darker shade of [color] for contours. */
    @JvmStatic
    fun deriveColor(color: Int): Int = blend(color, Color.BLACK, 0.35f)

    /** [color] with the alpha [alpha] (0..255). */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)

    private fun blend(from: Int, to: Int, f: Float): Int {
        fun mix(a: Int, b: Int) = (a + (b - a) * f).toInt().coerceIn(0, 255)
        return Color.argb(
            Color.alpha(from),
            mix(Color.red(from), Color.red(to)),
            mix(Color.green(from), Color.green(to)),
            mix(Color.blue(from), Color.blue(to))
        )
    }
}
