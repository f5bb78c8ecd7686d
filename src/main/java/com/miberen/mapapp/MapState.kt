/*
 * Keeps the map center, zoom level and heading as one Parcelable value, so map view state can be
 * saved and restored. writeToParcel and the Parcel constructor must use the same field order;
 * fromMapView takes a snapshot from a live map view.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable
import geo.GeoPoint

/**
 * Parcelable object holding the state of the map (in most cases tied to the current map view)
 */
class MapState(val mapCenter: GeoPoint, val zoom: Int, private val heading: Float) : Parcelable {


    /**
     * Reads fields in the order writeToParcel writes them; a null center makes the non-null
     * assertion throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<GeoPoint>(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mapCenter, flags)
        parcel.writeInt(zoom)
        parcel.writeFloat(heading)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapState> {
        override fun createFromParcel(parcel: Parcel): MapState {
            return MapState(parcel)
        }

        override fun newArray(size: Int): Array<MapState?> {
            return arrayOfNulls(size)
        }

        /**
         * Takes the current center, zoom and heading from the view.
         */
        fun fromMapView(mapView: MapView): MapState {
            val mapCenter = mapView.getMapCenter()
            return MapState(mapCenter, mapView.zoomLevel, mapView.heading)
        }
    }
}
