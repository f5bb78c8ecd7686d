/*
 * Builds a one-line address from addr:* tags in three groups: street and number, then postcode,
 * city and state, then country. By default it removes each tag it uses from the map, so the caller
 * keeps only the tags left over.
 */
package app.util

/**
 * Simple address formatter
 */
object AddressFormatter {

    /**
     * Append a value from the given tag map.
     * @param builder The string builder.
     * @param tagMap The tag map to use,
     * @param key The key to get from the tag map.
     * @param deleteFromTagMap Set to true to remove the value from the tag map.
     * @param unitPrefix optional unit prefix
     * @return true if the key was added, false otherwise.
     */
    private fun appendValue(builder: StringBuilder, tagMap: MutableMap<String, String>, key: String, deleteFromTagMap: Boolean, unitPrefix: String? = null): Boolean {
        // A present key appends the prefix and then the value. A missing key appends nothing, not
        // even the prefix, and leaves the map unchanged.
        return if (tagMap.containsKey(key)) {
            if (unitPrefix != null) builder.append(unitPrefix)
            builder.append(tagMap[key])
            if (deleteFromTagMap) tagMap.remove(key)
            true
        } else false
    }

    /**
     * Helper to check if at least one of the keys is contained in the tag map.
     * @param tagMap The tag map to check against.
     * @param keys The keys to check.
     * @return true if at least one key was found, false otherwise.
     */
    private fun hasAnyKey(tagMap: MutableMap<String, String>, vararg keys: String): Boolean {
        keys.forEach {
            if (tagMap.containsKey(it)) return true
        }
        return false
    }

    /**
     * Format the given tag map as an address.
     *
     * @param map The tag map to use.
     * @param deleteFromTagMap Set to true to remove entries on the tag map.
     * @return The formatted address.
     */
    fun format(map: MutableMap<String, String>, deleteFromTagMap: Boolean = true): String {
        val sb = StringBuilder()

        // The house number is only read after a street has been appended, so a number without a
        // street is left out and stays in the map.
        if (appendValue(sb, map, "addr:street", deleteFromTagMap)) {
            appendValue(sb, map, "addr:housenumber", deleteFromTagMap, " ")
        }

        // Each later group needs text already in the builder. Without a street the result is
        // empty, and postcode, city, state and country all stay in the map. Example: street S,
        // number 5, postcode P, city C and country K give "S 5, P C, K".
        if (!sb.isBlank() && hasAnyKey(map, "addr:postcode", "addr:city", "addr:state")) {
            sb.append(", ")

            appendValue(sb, map, "addr:postcode", deleteFromTagMap)
            appendValue(sb, map, "addr:city", deleteFromTagMap, " ")
            appendValue(sb, map, "addr:state", deleteFromTagMap, " ")
        }
        if (!sb.isBlank() && hasAnyKey(map, "addr:country")) {
            sb.append(", ")
            appendValue(sb, map, "addr:country", deleteFromTagMap)
        }
        return sb.toString()
    }

    /**
     * The name of a one-line address ("name, street, city, ..."): its first part; null if blank.
     */
    fun extractName(address: String?): String? =
        address?.substringBefore(',')?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The parts of a one-line address after its name, cut to at most [maxLength] characters;
     * null if there are none.
     */
    fun extractDetails(address: String?, maxLength: Int): String? {
        if (address == null || !address.contains(',')) return null
        val details = address.substringAfter(',').trim()
        if (details.isEmpty()) return null
        return if (details.length > maxLength) details.take(maxLength - 1).trimEnd() + "\u2026" else details
    }

}
