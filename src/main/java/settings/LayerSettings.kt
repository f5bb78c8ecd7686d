package settings

/**
 * App-specific layer settings a LayerProvider may supply (none by default).
 */
abstract class LayerSettings
