/*
 * Keeps the app running as a foreground service. Each start command posts an ongoing notification
 * built by createNotification, and tapping it brings the running MainActivity back instead of
 * opening a new one. On Android 8.0 and later the notification channel is created before the
 * notification that names it.
 */
package cyveto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Started by MainActivity with startForegroundService, so it goes to the foreground with its
 * notification as soon as it starts. MainActivity stops it when the app closes.
 */
class LocationUpdatesService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android expects startForeground within a few seconds of startForegroundService, and the
        // notification id passed here must not be zero.
        startForeground(1, createNotification())
        // START_STICKY asks Android to recreate the service after its process is killed, calling
        // this again with a null intent.
        return START_STICKY
    }

    /**
     * Binding is not offered; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(): Notification {
        val channelId = "tracking_channel_id"
        val channelName = "Location Tracking"

        // Notification Channel für Android 8.0 (Oreo) und höher erstellen
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without a sound. Creating a channel that
            // already exists changes nothing, so repeating this on every start leaves the channel
            // as it is.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        // Intent für die Notification, um zur App zurückzukehren
        val notificationIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running instance and delivers onNewIntent instead of
        // creating a new activity.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Notification erstellen
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Location Tracking Active")
            .setContentText("Tap to bring the tracking to the front.")
            .setSmallIcon(R.drawable.ic_notification) // Icon für die Benachrichtigung
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Die Benachrichtigung bleibt im Hintergrund aktiv
            .build()
    }
}
