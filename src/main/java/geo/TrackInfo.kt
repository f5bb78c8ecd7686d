package geo

// Track details
open class TrackInfo(id: Long, name: String, desc: String?, comment: String?,
					 val length: Double, duration: Int, val pointCount: Int, val segmentCount: Int, var time: Long) : FolderItem(id, name, false) {

	var description: String

	/** The activity of the track (kept in [description], column "activity"). */
	val activity: String
		get() = description

	/** True if the track points carry elevations. */
	fun hasElevation(): Boolean = isElevated

	/** Recorded tracks carry times; imported ones when they have a duration. */
	fun hasTime(): Boolean = isRecorded || duration > 0

	/** Recorded tracks carry the speed measured by the GPS. */
	fun hasSpeed(): Boolean = isRecorded

	/** A speed can be computed from times and distances. */
	fun hasComputedSpeed(): Boolean = hasTime() && length > 0

	/** Recorded tracks carry the GPS accuracy shown in the "acc" chart. */
	fun hasAcceleration(): Boolean = isRecorded

	/** A track is no route. */
	fun isRoute(): Boolean = false
	var comment: String
	var duration: Long
	var isHidden = false
	var isElevated = false
	var isRecorded = false
	var isHighlighted = false
	var isSelected = false
	var isLocked = false

	constructor(name: String, desc: String?, comment: String?) : this(-1, name,  desc, comment, -1.0, -1, -1, -1, 0L)

	override fun toString(): String {
		return name
	}

	////////////////////////////////////////////////////////////////////

	class TrackMarker(val trackId: Long, val label: String, val offset: Long) {
		var minTime: Long = 0
		var maxTime: Long = 0
	}

	companion object {
	}

	init {
		this.description = if (desc == null) "" else desc.trim()
		this.comment = if (comment == null) "" else comment.trim()
		this.duration = duration.toLong()
	}
}
