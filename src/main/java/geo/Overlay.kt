/*
 * Describes a folder entry with a GeoPoint polygon and description, time, count, value, weight and
 * style fields.
 */
package geo

class Overlay(
    id: Long,
    name: String,
    val description: String?,
    val time: Long,
    val count: Int,
    val value: Double,
    val weight: Double,
    val style: Int,
    val polygon: ArrayList<GeoPoint>
) : FolderItem(id, name, false) {

    enum class OverlayKind(val code: Int) {
        PATH(0),
        AREA(1)
    }
}
