/*
 * Saves the current recording as a track on the IO dispatcher, then posts a notification
 * announcing it and broadcasts the new id. The IO block fills title and trackData as side effects,
 * read only after withContext returns. The notification carries the launcher icon, a title with
 * the track name, an HTML summary when track data loads, and a tap target plus action opening
 * track details. A save result of -1 skips both notification and broadcast.
 */
package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import common.CommonStrings
import app.bulkdownload.TrackRepository
import geo.AggregatedTrack
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.DateFormatter
import app.util.DeviceUtils
import app.util.ShareDialogs

internal class TrackNotificationCoroutine(
    private val service: TrackingService,
    private val name: String?,
    private val description: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var title: String? = null
        var trackData: AggregatedTrack? = null

        val trackId = withContext(Dispatchers.IO) {
            val repo = TrackRepository.getOrCreate(service.applicationContext)
            // A null or blank name falls back to the current formatted date, so "  " becomes a
            // timestamp title.
            title = if (!name.isNullOrBlank()) name else DateFormatter.formatNow()
            val ti = TrackInfo(title, "", description)
            // trackData stays null when no data is found for the id, leaving the notification
            // without content text.
            repo.saveRecordedTrack(ti).also { id ->
                trackData = repo.getTrackData(id)?.let { track -> AggregatedTrack(track) }
            }
        }

        if (trackId != -1L) {
            service.getNotificationBuilder().apply {
                val wpIconBmp = BitmapFactory.decodeResource(service.resources, ResourceIdBlockB.icLauncher)
                setLargeIcon(wpIconBmp)
                setSmallIcon(DrawableRes.notificationIcon)

                // For title "Ride" this reads as the saved-track string followed by " (Ride)".
                val summary = "${service.getString(StringIds.trackSavedTitle)} (${title})"
                setContentTitle(summary)

                trackData?.also { track ->
                    setContentText(
                        HtmlCompat.fromHtml(
                            ShareDialogs.formatTrackSummary(service, track),
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    )
                }

                val detailsIntent = Intent(service, TrackDetailsFragmentActivity::class.java)
                detailsIntent.putExtra("trackId", trackId)
                // FLAG_CANCEL_CURRENT replaces any existing pending intent with request code 0, so
                // tapping opens this trackId rather than an earlier one.
                val detailsPendingIntent = PendingIntent.getActivity(
                    service, 0, detailsIntent, DeviceUtils.withTranslucentNavFlag(
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
                setContentIntent(detailsPendingIntent)
                // Tapping dismisses the notification.
                setAutoCancel(true)
                addAction(
                    NotificationCompat.Action(
                        DrawableRes.detailsIcon,
                        service.getString(CommonStrings.detailsAction),
                        detailsPendingIntent
                    )
                )
            }.also { builder ->
                service.getNotificationManager().apply {
                    // The fixed id 6 makes each new saved-track notification replace the previous
                    // one.
                    notify(6, builder.build())
                }
            }

            service.broadcastTrackId(trackId)
        }
    }
}
