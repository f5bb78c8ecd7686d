package Q

/**
 * What a [Provider] looked up in the provider registry must offer: its type and further
 * requirements of subclasses (e.g. R.CoordinateMatchCriteria).
 */
open class MatchingCriteria(private val type: Type) {

    /** The kind of provider asked for. */
    enum class Type {
        Coordinate
    }

    /** How strictly a feature is asked for. */
    enum class Requirement {
        MUST,
        DONTCARE
    }

    private var includeUnavailable = false
    private var providerId: String? = null

    fun getType(): Type = type

    /** True if providers that are not available now may match too. */
    fun includeUnavailable(): Boolean = includeUnavailable

    fun setIncludeUnavailable(include: Boolean): MatchingCriteria {
        includeUnavailable = include
        return this
    }

    /** The id of the one provider asked for, null for any. */
    fun getProviderId(): String? = providerId

    fun setProviderId(id: String?): MatchingCriteria {
        providerId = id
        return this
    }
}
