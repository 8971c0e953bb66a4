/*
 * Keeps a foreground service alive behind a silent, persistent notification and, on a background
 * coroutine, repeats a cycle that pings a host, logs heap usage and logs a notification-sync
 * attempt, with five minutes between cycles. Callers use the companion helpers; onStartCommand
 * then switches on the intent action to set the shared running flag, promote the service to the
 * foreground and launch the loop. The volatile companion flag is the only state readable from
 * outside, while serviceJob and serviceScope tie the loop to this instance. onCreate must create
 * the notification channel before startForeground posts to it, and onDestroy or the stop action
 * cancels the loop.
 */
package com.fendeza.navicus360

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class BackgroundTaskService : Service() {
    
    /**
     * Holds the action strings, the notification identifiers and a process-wide running flag that
     * every service instance and caller shares.
     */
    companion object {
        private const val TAG = "NavicusBackgroundService"
        private const val CHANNEL_ID = "navicus_background_service"
        private const val CHANNEL_NAME = "Navicus360 Smooth Sailing"
        private const val NOTIFICATION_ID = 1001
        
        // Service actions
        const val ACTION_START_SERVICE = "START_BACKGROUND_SERVICE"
        const val ACTION_STOP_SERVICE = "STOP_BACKGROUND_SERVICE"
        
        /**
         * Volatile so a caller on another thread reading isRunning sees the latest write from the
         * service's lifecycle callbacks.
         */
        @Volatile
        private var isServiceRunning = false
        
        fun isRunning(): Boolean = isServiceRunning
        
        /**
         * Internal so that only code in this module, in practice the lifecycle methods below,
         * changes the flag.
         */
        internal fun setServiceRunning(running: Boolean) {
            isServiceRunning = running
        }
            
        fun startService(context: Context) {
            val intent = Intent(context, BackgroundTaskService::class.java).apply {
                action = ACTION_START_SERVICE
            }
            // From API 26 a service started with startForegroundService must call startForeground
            // soon after, which onStartCommand does through startForegroundService() before
            // launching any work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        
        /**
         * Context.stopService asks the system to stop the service and leads to onDestroy; the
         * action set here does not reach onStartCommand through this call.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, BackgroundTaskService::class.java).apply {
                action = ACTION_STOP_SERVICE
            }
            context.stopService(intent)
        }
    }
    
    /**
     * Set in onCreate, so it is ready before onStartCommand or createNotificationChannel reads it.
     */
    private lateinit var notificationManager: NotificationManager
    private var serviceJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher runs the
     * loop off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serviceStartTime: Long = 0L
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        // Recorded once per instance; onDestroy and the heartbeat log subtract it, so 125000 ms
        // after creation the heartbeat shows 125s.
        serviceStartTime = System.currentTimeMillis()
        Log.d(TAG, "🚀 BackgroundTaskService: onCreate() called at $serviceStartTime")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }
    
    override fun onDestroy() {
        val serviceEndTime = System.currentTimeMillis()
        val serviceRuntime = serviceEndTime - serviceStartTime
        Log.d(TAG, "💥 BackgroundTaskService: onDestroy() called - SERVICE BEING KILLED!")
        Log.d(TAG, "⏰ Service was running for: ${serviceRuntime}ms")
        // The flag is cleared before the work is cancelled, so isRunning reports false even while
        // the loop is still unwinding.
        setServiceRunning(false)
        stopBackgroundTasks()
        super.onDestroy()
    }
    
    override fun onLowMemory() {
        Log.d(TAG, "⚠️ BackgroundTaskService: onLowMemory() - System is low on memory")
        super.onLowMemory()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "🔄 BackgroundTaskService: onStartCommand() called")
        // A null intent, as after a START_STICKY restart, starts the service again like the
        // start action.
        when (intent?.action) {
            ACTION_START_SERVICE, null -> {
                setServiceRunning(true)
                startForegroundService()
                startBackgroundTasks()
            }
            // Reached only when a start call delivers the stop action; it clears the flag, cancels
            // the work and then asks the system to destroy this instance.
            ACTION_STOP_SERVICE -> {
                setServiceRunning(false)
                stopBackgroundTasks()
                stopSelf()
            }
        }
        return START_STICKY // Service will be restarted if killed
    }
    
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "📱 BackgroundTaskService: onTaskRemoved() - App removed from recent apps")
        super.onTaskRemoved(rootIntent)
    }
    
    override fun onTrimMemory(level: Int) {
        Log.d(TAG, "🗑️ BackgroundTaskService: onTrimMemory() - Level: $level")
        super.onTrimMemory(level)
    }
    
    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the channel ID passed to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Keeping your logistics on course while you're away! ⚓"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setSound(null, null) // Silent channel
            }
            
            notificationManager.createNotificationChannel(serviceChannel)
            Log.d(TAG, "📢 Notification channel created")
        }
    }
    
    /**
     * Promotes the service to the foreground; any failure falls through to stopSelf, so the
     * service never keeps running in the background without its notification.
     */
    private fun startForegroundService() {
        try {
            // Check permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34 and later both permissions are checked, but the result is only logged
                // and startForeground is still attempted.
                val dataSyncPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    this, 
                    android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                
                val regularForegroundPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    this, 
                    android.Manifest.permission.FOREGROUND_SERVICE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                
                if (!dataSyncPermission || !regularForegroundPermission) {
                    Log.w(TAG, "⚠️ Missing foreground service permissions - DataSync: $dataSyncPermission, Foreground: $regularForegroundPermission")
                }
            }
            
            // Reusing the fixed NOTIFICATION_ID on repeated starts replaces the existing
            // notification instead of posting a second one.
            startForeground(NOTIFICATION_ID, createServiceNotification())
            Log.d(TAG, "✅ Foreground service started successfully with static notification")
        } catch (e: SecurityException) {
            Log.e(TAG, "❌ SecurityException starting foreground service: ${e.message}")
            Log.e(TAG, "💡 Check that FOREGROUND_SERVICE and FOREGROUND_SERVICE_DATA_SYNC permissions are granted")
            stopSelf() // Stop the service if we can't start foreground
        } catch (e: Exception) {
            Log.e(TAG, "❌ Unexpected error starting foreground service: ${e.message}")
            stopSelf()
        }
    }
    
    private fun createServiceNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update one
        // PendingIntent; FLAG_IMMUTABLE sets the mutability that API 31 and later require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Navicus360")
            .setContentText("Navigating behind the scenes! 🚢")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true) // Makes it persistent
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setAutoCancel(false)
            .setShowWhen(false)
        
        // Open the app when the notification is tapped
        notificationBuilder.setContentIntent(pendingIntent)
        
        return notificationBuilder.build()
    }
    
    /**
     * Called from both onDestroy and the stop action, so it may run twice; cancelling an already
     * cancelled job or scope has no further effect.
     */
    private fun stopBackgroundTasks() {
        Log.d(TAG, "🛑 Stopping background tasks...")
        serviceJob?.cancel()
        // Cancelling the scope ends every coroutine launched in it, not only serviceJob.
        serviceScope.cancel()
    }
    
    private fun startBackgroundTasks() {
        // A start delivered while the loop runs keeps that loop rather than adding another.
        if (serviceJob?.isActive == true) return
        Log.d(TAG, "🔄 Starting background tasks...")
        
        // The loop runs until the job or scope is cancelled; each cycle runs the periodic tasks,
        // then waits 5 × 60000 ms = 300000 ms.
        serviceJob = serviceScope.launch {
            try {
                while (isActive) {
                    // Perform periodic tasks here
                    performPeriodicTasks()
                    
                    // Wait five minutes between cycles, logging a heartbeat every minute
                    for (i in 1..5) {
                        // Delay is a cancellation point, so a stop request ends the wait at once
                        // instead of after the full minute.
                        delay(60000)
                        if (isActive) {
                            Log.d(TAG, "💓 Background service heartbeat - minute $i/5 (alive for ${(System.currentTimeMillis() - serviceStartTime)/1000}s)")
                        }
                    }
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "🛑 Background tasks cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error in background tasks: ${e.message}")
            }
        }
    }
    
    /**
     * Runs the three steps in order; each step catches its own errors, so one failed step does not
     * skip the next.
     */
    private suspend fun performPeriodicTasks() {
        try {
            Log.d(TAG, "🔄 Performing periodic background tasks...")
            
            // Check network connectivity
            checkConnectivity()
            
            // Monitor system resources
            monitorAppHealth()
            
            // Sync critical notifications
            syncCriticalNotifications()
            
            Log.d(TAG, "📊 Background tasks cycle completed")
            
            Log.d(TAG, "✅ Periodic tasks completed")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error in periodic tasks: ${e.message}")
        }
    }
    
    /**
     * Checks network connectivity
     */
    private suspend fun checkConnectivity() {
        // Blocking calls stay on the IO pool, so the one-minute heartbeat schedule does not depend
        // on a free default thread.
        withContext(Dispatchers.IO) {
            // The ping host comes from a system property with a built-in default; if exec cannot
            // start ping, the exception is caught and logged as a failed check.
            try {
                // Blocks this IO thread until ping exits, then releases the process and its
                // streams; exit status 0 means a reply came back.
                val process = Runtime.getRuntime().exec("ping -c 1 ${System.getProperty("navicus.ping.host", "8.8.8.8")}")
                val exitValue = try { process.waitFor() } finally { process.destroy() }
                if (exitValue == 0) {
                    Log.d(TAG, "🌐 Network connectivity: OK")
                } else {
                    Log.w(TAG, "⚠️ Network connectivity: Limited")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Connectivity check failed: ${e.message}")
            }
        }
    }
    
    /**
     * Monitors app health and system resources
     */
    private suspend fun monitorAppHealth() {
        // Only reads counters from the Java runtime, so the default dispatcher suits it.
        withContext(Dispatchers.Default) {
            try {
                val runtime = Runtime.getRuntime()
                val maxMemory = runtime.maxMemory()
                val usedMemory = runtime.totalMemory() - runtime.freeMemory()
                // Used is total minus free, as a share of the maximum heap; integer division
                // rounds down, so 200 MB of 256 MB gives 20000/256 = 78.
                val memoryUsagePercent = (usedMemory * 100) / maxMemory
                
                Log.d(TAG, "🧠 Memory usage: ${memoryUsagePercent}%")
                
                // The warning fires only above 80, so 210 MB of 256 MB, which gives 82, warns
                // while 78 does not.
                if (memoryUsagePercent > 80) {
                    Log.w(TAG, "⚠️ High memory usage detected: ${memoryUsagePercent}%")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Health monitoring failed: ${e.message}")
            }
        }
    }
    
    /**
     * Critical notification sync step; currently only logs its attempt.
     */
    private suspend fun syncCriticalNotifications() {
        // Runs on the IO dispatcher like the connectivity check, though the body performs only log
        // calls.
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "📬 Checking for critical notifications...")
                
                try {
                    Log.d(TAG, "🔗 Attempting to communicate with Flutter background isolate...")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Flutter background isolate not available: ${e.message}")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Notification sync failed: ${e.message}")
            }
        }
    }
}
