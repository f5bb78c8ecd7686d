/*
 * Groups search results under one category string and turns known category strings into localized
 * labels. It is Parcelable so it can be passed between Android components. The parcel constructor
 * must read fields in the same order that writeToParcel writes them: the category string first,
 * then the results array.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import res.CommonStrings
import app.search.SearchResult

/**
 * A search category for the results
 */
class SearchCategory(val category: String) : Parcelable {
    val results = arrayListOf<SearchResult>()

    /**
     * Not written to the parcel, so a restored copy starts again at -1f.
     */
    var score: Float = -1f

    /**
     * Unknown categories give -1, which getLabel reads as meaning there is no resource.
     */
    val labelResId: Int
        get() = when (category) {
            "POI" -> StringIds.poi
            "Waypoint" -> StringIds.waypoint
            "Route" -> CommonStrings.route
            "Track" -> CommonStrings.track
            "Place Name" -> StringIds.place_name
            "Coordinate" -> StringIds.coordinate
            "Nearby" -> StringIds.nearby
            else -> -1
        }

    /**
     * For example, "Track" returns the localized track string, while an unknown "Foo" returns
     * "Foo" unchanged.
     */
    fun getLabel(ctx: Context): String = labelResId.takeIf { it != -1 }?.let { ctx.getString(it) } ?: category

    /**
     * Each array element is cast to SearchResult, and the !! throws if the parcel holds no
     * category string.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        parcel.readParcelableArray(SearchCategory::class.java.classLoader)?.forEach {
            results.add(it as SearchResult)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeParcelableArray(results.toTypedArray(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchCategory> {
            override fun createFromParcel(parcel: Parcel): SearchCategory {
                return SearchCategory(parcel)
            }

            override fun newArray(size: Int): Array<SearchCategory?> {
                return arrayOfNulls(size)
            }
        }
    }

}
