/*
 * Decides whether a coordinate geocoder fits a request. Only Coordinate-type criteria can match,
 * and the checks run in order: an unavailable provider is rejected unless unavailable ones are
 * asked for, then unmet text or coordinate requirements, then an unsupported display location, and
 * last the provider ids are compared.
 */
package R

import Q.MatchingCriteria
import Q.Provider
import java.util.HashSet

abstract class AbstractGeocoder(
    id: String, override val isForwardEnabled: Boolean, private val reverseEnabled: Boolean
) : Provider(id), CoordinateParser {
    open val displayLocations = HashSet<CoordinateParser.DisplayLocation>()

    override fun matches(matchingCriterias: MatchingCriteria) = when {
        MatchingCriteria.Type.Coordinate == matchingCriterias.getType() -> {
            if (!matchingCriterias.includeUnavailable() && !isAvailable()) {
                false
            } else {
                // Coordinate-type criteria are assumed to be CoordinateMatchCriteria; any other
                // class here throws ClassCastException.
                val c = matchingCriterias as CoordinateMatchCriteria

                when {
                    MatchingCriteria.Requirement.MUST == c.textCriteria && !reverseEnabled -> false
                    MatchingCriteria.Requirement.MUST == c.coordinateCriteria && !isForwardEnabled -> false
                    c.displayLocations != null && !displayLocations.contains(c.displayLocations!!) -> false
                    else -> c.getProviderId() == null || c.getProviderId() == getId()
                }
            }
        }
        else -> false
    }
}
