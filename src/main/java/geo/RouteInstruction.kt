/*
 * Holds one navigation instruction: its text, turn sign, exit number, turn angle, distance and
 * times, with start and end indices that stay -1 until set. The nested TurnSign enum gives each
 * sign a numeric code and a localized label. getTurnDirection reduces the sign to a signed
 * left/right strength. Instances cross Android components as Parcelables.
 */
package geo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.R
import app.util.ParcelBooleanUtils

// Class representing each instruction detail during navigation
class RouteInstruction () : InstructionInfo, Parcelable {

	override var text: String? = null
	override var turnAngleDeg: Double = 0.0
	/**
	 * Not written to the parcel, so an instance read back from one has null here.
	 */
	var roadName: String? = null
	var time: Long = 0				// ms
	var distance: Double = 0.0		// m
	var duration: Long = 0			// ms
	var announce: Boolean = false

	override var sign: TurnSign = TurnSign.Undefined
	override var exitNumber: Int = 0

	var startIndex: Int = -1
	var endIndex: Int = -1

	/**
	 * Direction of the turn: -1, -2, -3 for slight, normal and sharp left, 1, 2, 3 for the same to
	 * the right, 0 for straight on or no turn.
	 */
	fun getTurnDirection(): Int = when (sign) {
		// Keep signs count as slight turns; roundabouts, U-turns, arrivals and heading signs fall
		// to 0.
		TurnSign.TurnSlightLeft, TurnSign.KeepLeft -> -1
		TurnSign.TurnLeft -> -2
		TurnSign.TurnSharpLeft -> -3
		TurnSign.TurnSlightRight, TurnSign.KeepRight -> 1
		TurnSign.TurnRight -> 2
		TurnSign.TurnSharpRight -> 3
		else -> 0
	}

	/** The instruction's text ("" when there is none). */
	fun getInstructionText(): String = text ?: ""

	/**
	 * Codes run 0 to 21 in declaration order, so each code equals its ordinal; fromCode maps by
	 * code, while the parcel stores the ordinal.
	 */
	enum class TurnSign(val code: Int) {
		Undefined(0),
		Continue(1),
		TurnSlightLeft(2),
		TurnLeft(3),
		TurnSharpLeft(4),
		KeepLeft(5),
		TurnSlightRight(6),
		TurnRight(7),
		TurnSharpRight(8),
		KeepRight(9),
		ViaReached(10),
		UseRoundabout(11),
		UseRoundaboutLeft(12),
		UTurn(13),
		UTurnRight(14),
		Finish(15),
		Depart(16),
		HeadNorth(17),
		HeadEast(18),
		HeadSouth(19),
		HeadWest(20),
		OffRoute(21);

		companion object {
			/**
			 * Linear search over the entries: 7 gives TurnRight, an unknown code such as 99 gives
			 * Undefined.
			 */
			fun fromCode(code: Int): TurnSign {
				return entries.firstOrNull { it.code == code } ?: Undefined
			}
		}

		/**
		 * The when names every entry with no else branch, so a new TurnSign fails to compile until
		 * it gets a label here.
		 */
		@Suppress("UNUSED")
		fun getLabel(ctx: Context): String {
			return when (this) {
				TurnSharpLeft -> ctx.getString(R.string.direction_sharp_left)
				TurnLeft -> ctx.getString(R.string.direction_left)
				TurnSlightLeft -> ctx.getString(R.string.direction_slight_left)
				Continue -> ctx.getString(R.string.direction_straight)
				TurnSlightRight -> ctx.getString(R.string.direction_slight_right)
				TurnRight -> ctx.getString(R.string.direction_right)
				TurnSharpRight -> ctx.getString(R.string.direction_sharp_right)
				Finish -> ctx.getString(R.string.finish)
				ViaReached -> ctx.getString(R.string.passed_via_point)
				UseRoundabout -> ctx.getString(R.string.take_roundabout)
				UseRoundaboutLeft -> ctx.getString(R.string.take_roundabout_left)
				KeepLeft -> ctx.getString(R.string.direction_keep_left)
				KeepRight -> ctx.getString(R.string.direction_keep_right)
				UTurn -> ctx.getString(R.string.u_turn)
				UTurnRight -> ctx.getString(R.string.u_turn_right)
				Depart -> ctx.getString(R.string.direction_depart)
				HeadNorth -> ctx.getString(R.string.direction_head_north)
				HeadEast -> ctx.getString(R.string.direction_head_east)
				HeadSouth -> ctx.getString(R.string.direction_head_south)
				HeadWest -> ctx.getString(R.string.direction_head_west)
				OffRoute -> ctx.getString(R.string.direction_off_route)
				Undefined -> ctx.getString(R.string.direction_undefined)
			}
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
	 * made to the other or values shift.
	 */
	constructor(parcel: Parcel) : this() {
		time = parcel.readLong()
		text = parcel.readString()
		distance = parcel.readDouble()
		duration = parcel.readLong()
		startIndex = parcel.readInt()
		endIndex = parcel.readInt()
		// The ordinal indexes the entry array, so a value outside 0 to 21 throws, and reordering
		// the entries changes what a parcel decodes to.
		sign = TurnSign.entries.toTypedArray()[parcel.readInt()] // ordinal
		exitNumber = parcel.readInt()
		turnAngleDeg = parcel.readDouble()
		announce = ParcelBooleanUtils.readBoolean(parcel)
	}

	/**
	 * 0: the parcel holds no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeLong(time)
		parcel.writeString(text)
		parcel.writeDouble(distance)
		parcel.writeLong(duration)
		parcel.writeInt(startIndex)
		parcel.writeInt(endIndex)
		parcel.writeInt(sign.ordinal)
		parcel.writeInt(exitNumber)
		parcel.writeDouble(turnAngleDeg)
		ParcelBooleanUtils.writeBoolean(parcel, announce)
	}

	companion object {
		@Suppress("UNUSED")
		@JvmField val CREATOR: Parcelable.Creator<RouteInstruction?> = object : Parcelable.Creator<RouteInstruction?> {
			override fun createFromParcel(parcel: Parcel): RouteInstruction? {
				return RouteInstruction(parcel)
			}

			override fun newArray(size: Int): Array<RouteInstruction?> {
				return arrayOfNulls(size)
			}
		}
	}

	override fun toString(): String {
		return "$text\n\nSign: $sign\nexitNumber: $exitNumber\nturnAngleDeg: $turnAngleDeg"
	}
}
