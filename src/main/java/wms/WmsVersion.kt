package wms

/**
 * The supported versions of the OGC Web Map Service protocol.
 */
enum class WmsVersion(val versionString: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    companion object {
        /** The version of a version text ("1.3.0"); 1.1.1 for any other text. */
        fun fromString(version: String?): WmsVersion = if (version?.trim() == "1.3.0") V1_3_0 else V1_1_1
    }
}
