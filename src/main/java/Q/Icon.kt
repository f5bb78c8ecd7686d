package Q

/**
 * Icons a provider shows.
 */
class Icon {

    /** Where an icon is shown. */
    enum class Type {
        MapMarker
    }
}
