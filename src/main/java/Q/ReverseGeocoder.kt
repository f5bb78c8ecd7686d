package Q

/**
 * The marker of a reverse geocoding provider: an icon of [type] drawn from the drawable [iconRes].
 */
class ReverseGeocoder(val type: Icon.Type, val iconRes: Int)
