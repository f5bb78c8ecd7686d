package options

/**
 * App-specific layer options a LayerProvider may supply (none by default).
 */
abstract class LayerOptions
