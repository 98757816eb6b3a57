package app.zenmerex.android.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.zenmerex.android.R
import app.zenmerex.android.ble.PM5Log

/**
 * Keeps the process in the foreground, with an ongoing notification, while a session runs.
 *
 * The notification text comes from [SessionForeground].
 */
class SessionForegroundService : Service() {

  companion object {
    const val EXTRA_TITLE = "title"

    /**
     * A null title is still put as the extra; onStartCommand then reads null and passes it to
     * SessionForeground.text.
     */
    fun start(context: Context, title: String?) {
      val intent = Intent(context, SessionForegroundService::class.java).apply {
        putExtra(EXTRA_TITLE, title)
      }

      // The OS may refuse to start a foreground service; the refusal is logged, not thrown.
      try {
        context.startForegroundService(intent)
      } catch (e: Exception) {
        PM5Log.add("[Session] foreground service not started: ${e.javaClass.simpleName}")
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, SessionForegroundService::class.java))
    }

    private fun ensureChannel(context: Context) {
      // Without a NotificationManager no channel is created and the method returns quietly.
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      // The channel is created only once. After that, edits to its name, importance or sound here
      // never reach an existing channel.
      if (manager.getNotificationChannel(CHANNEL_ID) != null) return

      manager.createNotificationChannel(NotificationChannel(
        /* id = */ CHANNEL_ID,
        /* name = */ "Session",
        /* importance = */ NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "Shown while a session is running."
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      })
    }

    private fun notification(context: Context, title: String?): Notification {
      // Tapping the notification brings the app forward and asks it to raise the session.
      val open = Intent(context, MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .putExtra(EXTRA_RAISE_SESSION, true)

      // requestCode 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras on
      // each start. FLAG_IMMUTABLE is required from API 31.
      val tap = PendingIntent.getActivity(
        context,
        /* requestCode = */ 0,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_session)
        .setContentTitle("ZenmeRex \u00b7 rowing")
        .also { builder -> SessionForeground.text(title)?.let { builder.setContentText(it) } }
        .setContentIntent(tap)
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(NotificationCompat.CATEGORY_WORKOUT)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

      return builder.build()
    }

    /** Taps on the session notification carry this to ask for the screen to come forward. */
    const val EXTRA_RAISE_SESSION = "app.zenmerex.android.RAISE_SESSION"

    const val CHANNEL_ID = "session"
    const val NOTIFICATION_ID = 1
  }

  /**
   * Start-only service; binding is refused.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val title = intent?.getStringExtra(EXTRA_TITLE)
    // The channel must exist before startForeground on API 26+, or the notification cannot be
    // posted.
    ensureChannel(this)

    try {
      // After startForegroundService the system expects this call within a few seconds, so it runs
      // before any other work.
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification(this, title),
        // Declares the connected-device foreground service type where the OS supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        else 0
      )
    } catch (e: Exception) {
      // A refused start is logged and the service stops itself instead of crashing.
      PM5Log.add("[Session] foreground service refused: ${e.javaClass.simpleName}")
      stopSelf()
    }

    // Not restarted after the process is killed; a new session has to call start again.
    return START_NOT_STICKY
  }
}
