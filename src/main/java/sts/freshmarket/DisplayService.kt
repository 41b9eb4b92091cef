/*
 * Runs as a foreground service that holds the customer-facing presentation, so the presentation
 * can outlive the activity. onCreate registers a low-importance notification channel on API 26+
 * and promotes the service to the foreground with a silent notification. onBind always hands out
 * the same binder, created with the service. When the app's task is removed, onTaskRemoved reads a
 * flag from the Flutter shared preferences: if the flag is set, the service keeps running;
 * otherwise it dismisses the presentation, stops itself and kills the process.
 */
package sts.freshmarket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.display.PresentationDialog
import app.display.ServiceBinder

class DisplayService : Service() {
    /**
     * Created once per service instance, so every bind returns the same object.
     */
    val binder = ServiceBinder(this)
    /**
     * Null until a presentation is attached; onTaskRemoved sets it back to null after dismissing
     * it.
     */
    var presentation: PresentationDialog? = null
    
    var scale = 1.0f 
    
    val tag = "DisplayService"
    val channelId = "CustomerDisplayChannel"

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "DisplayService onCreate")
        // Notification channels exist only from API 26; on older versions NotificationCompat does
        // not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Customer Display", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        
        // Prepare the notification and pass it to startForeground
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Customer Display")
            .setContentText("Active on secondary screen")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .build()
        // The activity starts this service with startForegroundService on API 26+, which requires
        // this call soon after start; id 1 identifies the notification that stopForeground(true)
        // later removes.
        startForeground(1, notification)
    }

    override fun onDestroy() {
        // Safe dismiss: if view is gone, just catch the error and move on
        try {
            presentation?.dismiss()
        } catch (e: Exception) {
            // Ignore errors while dismissing.
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(tag, "onTaskRemoved: App removed from recents. Checking persistence settings...")
        
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Flutter's shared_preferences plugin stores its values in this file with a "flutter." key
        // prefix; a missing key gives false, so the process is torn down unless the setting was
        // explicitly enabled.
        val doPersist = prefs.getBoolean("flutter.persist_customer_display_on_close", false)
        
        if (doPersist) {
            // Keep service alive, do nothing (stopService is not called)
            Log.d(tag, "onTaskRemoved: Persistence enabled. Keeping service alive.")
        } else {
            Log.d(tag, "onTaskRemoved: Persistence disabled. Cleaning up and terminating process.")
            // Clean dismissal of presentation
            try {
                presentation?.dismiss()
                presentation = null
            } catch (e: Exception) {
                Log.e(tag, "Error dismissing presentation in onTaskRemoved", e)
            }
            // Stop foreground notification
            stopForeground(true)
            // Teardown runs in order: dismiss the presentation, remove the notification, stop the
            // service, then kill this app process, after which nothing else runs.
            stopSelf()
            // Kill the process completely
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service if it is killed, possibly with a
        // null intent; the intent is not read here.
        return START_STICKY
    }
}
