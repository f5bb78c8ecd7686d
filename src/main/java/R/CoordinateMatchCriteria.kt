/*
 * Builds the request that AbstractGeocoder.matches checks. Each setter stores one value and
 * returns this so calls can chain, and the property setters are private, so values change only
 * through these methods.
 */
package R

import Q.MatchingCriteria

class CoordinateMatchCriteria : MatchingCriteria(MatchingCriteria.Type.Coordinate) {
    /**
     * Null means no display location is required, and matches then skips that check.
     */
    var displayLocations: CoordinateParser.DisplayLocation? = null
        private set
    /**
     * DONTCARE by default; only MUST makes matches reject a provider whose forward lookup is off.
     */
    var coordinateCriteria: MatchingCriteria.Requirement? = MatchingCriteria.Requirement.DONTCARE
        private set
    var textCriteria: MatchingCriteria.Requirement? = MatchingCriteria.Requirement.DONTCARE
        private set

    fun setTextCriteria(criteria: MatchingCriteria.Requirement): CoordinateMatchCriteria {
        this.textCriteria = criteria
        return this
    }

    fun setCoordinateCriteria(criteria: MatchingCriteria.Requirement): CoordinateMatchCriteria {
        this.coordinateCriteria = criteria
        return this
    }

    /** True if the app asking is the pro version. */
    var isProVersion: Boolean = false
        private set

    fun setProVersion(pro: Boolean): CoordinateMatchCriteria {
        this.isProVersion = pro
        return this
    }

    fun setDisplayLocations(displayLocations: CoordinateParser.DisplayLocation): CoordinateMatchCriteria {
        this.displayLocations = displayLocations
        return this
    }
}
