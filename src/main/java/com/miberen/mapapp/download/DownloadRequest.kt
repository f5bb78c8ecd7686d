/*
 * Describes one download or copy job as a Parcelable, so that it can travel inside bundles and
 * intents. The five constructor values fix what is fetched and where it goes, while mutable flags,
 * the download id, the finished state and an optional PendingIntent travel alongside them. The
 * parcel constructor reads the fields in exactly the order that writeToParcel writes them, and the
 * CREATOR companion routes unparcelling to that constructor. Equality and hashing use only the
 * five constructor values.
 */
package com.miberen.mapapp.download

import android.app.PendingIntent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.util.ParcelBooleanUtils

/**
 * Parcelable request for downloads.
 */
class DownloadRequest(
    val url: String,
    val destUri: Uri,
    val title: String,
    val contentTypeID: String,
    val type: DownloadType = DownloadType.Download,
) : Parcelable {

    /**
     * -1 marks a request without an id; outside the parcel constructor nothing in this class
     * assigns it.
     */
    var downloadId: Long = -1
        private set

    var overwrite: Boolean = false
        internal set

    var showNotification: Boolean = false
        internal set

    /** Whether a confirmation is asked before the download starts. */
    var showConfirmDialog: Boolean = true
        internal set

    /**
     * These public functions set the internal-set flags, so callers outside the module can still
     * change them.
     */
    fun showConfirmDialog(show: Boolean) { showConfirmDialog = show }

    fun overwrite(overwrite: Boolean) { this.overwrite = overwrite }

    fun showNotification(show: Boolean) { showNotification = show }

    /**
     * If the download is finished.
     */
    var isFinished = false

    var pendingIntent: PendingIntent? = null
        internal set

    private var createdTime: Long = -1

    /**
     * The read order must stay identical to writeToParcel, and a new field has to be appended in
     * both places. The !! calls throw if a string or the Uri was written as null.
     */
    internal constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        DownloadType.fromValue(parcel.readInt())
    ) {
        downloadId = parcel.readLong()
        overwrite = ParcelBooleanUtils.readBoolean(parcel)
        showNotification = ParcelBooleanUtils.readBoolean(parcel)
        isFinished = ParcelBooleanUtils.readBoolean(parcel)
        showConfirmDialog = ParcelBooleanUtils.readBoolean(parcel)

        // Null when no PendingIntent was written.
        pendingIntent = parcel.readParcelable(PendingIntent::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeParcelable(destUri, 0)
        parcel.writeString(title)
        parcel.writeString(contentTypeID)
        parcel.writeInt(type.value)

        parcel.writeLong(downloadId)

        ParcelBooleanUtils.writeBoolean(parcel, overwrite)
        ParcelBooleanUtils.writeBoolean(parcel, showNotification)
        ParcelBooleanUtils.writeBoolean(parcel, isFinished)
        ParcelBooleanUtils.writeBoolean(parcel, showConfirmDialog)

        parcel.writeParcelable(pendingIntent, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two requests with the same url, destination, title, content type and type are equal even
     * when their downloadId, flags or pendingIntent differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadRequest) return false

        if (url != other.url) return false
        if (destUri != other.destUri) return false
        if (title != other.title) return false
        if (contentTypeID != other.contentTypeID) return false
        if (type != other.type) return false
        return true
    }

    /**
     * Combines the same five values as equals with the usual multiplier of 31, so equal requests
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + destUri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + contentTypeID.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "ARequest(url=$url, destUri=$destUri, title=$title, contentTypeID=$contentTypeID, type=$type)"
    }

    enum class DownloadType(val value: Int) {
        Download(0), Copy(1);

        companion object {

            /**
             * Any value other than 1 maps to Download, so both 0 and an unknown value such as 7
             * give Download.
             */
            fun fromValue(value: Int): DownloadType {
                return when (value) {
                    1 -> Copy
                    else -> Download
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<DownloadRequest> {
        override fun createFromParcel(parcel: Parcel): DownloadRequest {
            return DownloadRequest(parcel)
        }

        override fun newArray(size: Int): Array<DownloadRequest?> {
            return arrayOfNulls(size)
        }
    }
}
