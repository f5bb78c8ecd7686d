/*
 * Maps a settings bit mask to a drawable id from DrawableIds for each kind of displayed value:
 * units, speed, altitude, distance, bearing and auto setting. Each resolver tests its masks in a
 * fixed order and returns the first match, falling back to a default.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.BitFlags
import app.bulkdownload.TrackRepository

object UnitLabelResolver {

    /**
     * Order decides ties. If the flags match both 16 and 512, the 16 branch wins.
     */
    fun getUnitsLabel(flags: Int): Int =
        when {
            BitFlags.hasFlag(flags, 16) -> DrawableIds.unitsForFlag16
            BitFlags.hasFlag(flags, 512) -> DrawableIds.unitsForFlag512
            else -> DrawableIds.unitsDefault
        }

    /**
     * The masks are passed to BitFlags.hasFlag as they stand. Some cover several bits, such as 12,
     * 112 and 3584.
     */
    fun getSpeedLabel(flags: Int): Int = when {
        BitFlags.hasFlag(flags, 12) -> DrawableIds.speedForFlag12
        BitFlags.hasFlag(flags, 4096) -> DrawableIds.speedForFlag4096
        else -> DrawableIds.speedDefault
    }

    fun getAltitudeLabel(flags: Int): Int = when {
        BitFlags.hasFlag(flags, 112) -> DrawableIds.altitudeForFlag112
        BitFlags.hasFlag(flags, 3584) -> DrawableIds.altitudeForFlag3584
        else -> DrawableIds.altitudeDefault
    }

    fun getDistanceLabel(flags: Int): Int = when {
        BitFlags.hasFlag(flags, 32) -> DrawableIds.distanceForFlag32
        BitFlags.hasFlag(flags, 512) -> DrawableIds.distanceForFlag512
        else -> DrawableIds.distanceDefault
    }

    fun getBearingLabel(flags: Int): Int = when {
        BitFlags.hasFlag(flags, 32) -> DrawableIds.bearingForFlag32
        BitFlags.hasFlag(flags, 1024) -> DrawableIds.bearingForFlag1024
        else -> DrawableIds.bearingDefault
    }

    /**
     * The three flag checks are tried first, and the track repository is opened only when none of
     * them match.
     */
    fun getAutoSettingLabel(ctx: Context, flags: Int): Int = when {
        BitFlags.hasFlag(flags, 2) -> DrawableIds.autoForFlag2
        BitFlags.hasFlag(flags, 256) -> DrawableIds.autoForFlag256
        BitFlags.hasFlag(flags, 128) -> DrawableIds.autoForFlag128
        else -> {
            // Without a matching flag, the result depends on stored data: whether any track points
            // exist at the time of the call.
            val hasTrackPoints = TrackRepository.getOrCreate(ctx).hasTrackPoints()

            if (hasTrackPoints) DrawableIds.autoWithTrackPoints else DrawableIds.autoWithoutTrackPoints
        }
    }
}
