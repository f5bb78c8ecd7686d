package app.caps

/**
 * A suggested online tile layer (from the app's web service), applied to the layer import form.
 */
class LayerSuggestion {
    var name: String? = null
    var baseUrl: String? = null
    var urlSuffix: String? = null
    var urlScheme: String? = null
    var tilingSchemeIndex: Int = 0
    var localCacheName: String? = null
    var isCachingAllowed: Boolean = false
    var minZoom: Int = 0
    var maxZoom: Int = 20
    var imgExt: String? = null
    var termsOfUseHref: String? = null
}
