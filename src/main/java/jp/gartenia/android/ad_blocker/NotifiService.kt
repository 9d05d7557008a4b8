/*
 * Keeps the app's single notification in step with two stored preferences. update reads
 * "notifi_pattern" and "vpn_enabled" from the "app" preferences, then either cancels the
 * notification or posts it with the text for the current state. AdStopService calls update
 * directly whenever blocking changes state. Started on its own, this service runs update once and
 * stops.
 */
package jp.gartenia.android.ad_blocker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Applies the stored notification pattern at once, then stops.
 */
class NotifiService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs the whole job synchronously, so the service can stop as soon as update returns.
        update(this)
        // Stopping with this startId, together with START_NOT_STICKY, means a finished start is
        // not redelivered.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "app"
        const val NOTIFICATION_ID = 1

        /**
         * Shows or removes the app's one notification from "notifi_pattern" and "vpn_enabled":
         * 1 shows it whether blocking is on or off, 2 and 3 only while it is on, 4 never.
         */
        fun update(context: Context) {
            val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
            val on = prefs.getBoolean("vpn_enabled", false)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // With nothing stored, the default 4 falls into else, so no notification is shown
            // until a pattern is chosen.
            val show = when (prefs.getInt("notifi_pattern", 4)) {
                1 -> true
                2, 3 -> on
                else -> false
            }
            if (!show) {
                manager.cancel(NOTIFICATION_ID)
                return
            }
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app), NotificationManager.IMPORTANCE_LOW)
            )
            // Tapping the notification opens the main screen; FLAG_IMMUTABLE is required for
            // PendingIntents on recent Android versions.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, AdsStopActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app))
                .setContentText(context.getString(if (on) R.string.blocking_on else R.string.blocking_off))
                .setContentIntent(open)
                .setOngoing(true)
                .build()
            // Reusing NOTIFICATION_ID replaces the earlier notification rather than adding a
            // second one.
            manager.notify(NOTIFICATION_ID, notification)
        }
    }
}
