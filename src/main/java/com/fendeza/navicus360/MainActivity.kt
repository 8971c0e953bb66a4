/*
 * Hosts the Flutter UI and links it to native lifecycle events and background work over one method
 * channel. Calls from Dart can schedule or cancel a unique periodic WorkManager sync, read
 * appState, and start, stop or query BackgroundTaskService. In the other direction, notifyFlutter
 * forwards each lifecycle and memory callback to Dart. onResume and onPause switch appState.
 * onCreate also schedules the sync, and because the REPLACE policy is used, each call restarts the
 * sync instead of adding a second one.
 */
package com.fendeza.navicus360

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.TimeUnit

class MainActivity : FlutterActivity() {
    /**
     * The handler and every notifyFlutter call use this name, so the Dart side must register the
     * same string.
     */
    private val CHANNEL = "com.navicus360/lifecycle"

    private val TAG = "NavicusMainActivity"

    /** "foreground" while resumed, "background" otherwise; answers getAppState. */
    private var appState = "background"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "\ud83d\ude80 MainActivity: onCreate() called")

        // Setup method channel for Flutter communication
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "scheduleBackgroundWork" -> {
                        scheduleBackgroundWork()
                        // scheduleBackgroundWork catches and logs its own exceptions, so this
                        // reply is sent whether or not enqueueing worked.
                        result.success("Background work scheduled")
                    }
                    "cancelBackgroundWork" -> {
                        cancelBackgroundWork()
                        result.success("Background work cancelled")
                    }
                    "getAppState" -> {
                        result.success(appState)
                    }
                    "startBackgroundService" -> {
                        // Inside the handler lambda, this still refers to the activity, which is
                        // passed as the Context.
                        BackgroundTaskService.startService(this)
                        result.success("Background service started")
                    }
                    "stopBackgroundService" -> {
                        BackgroundTaskService.stopService(this)
                        result.success("Background service stopped")
                    }
                    "isBackgroundServiceRunning" -> {
                        result.success(BackgroundTaskService.isRunning())
                    }
                    else -> result.notImplemented()
                }
            }
        }
        
        // Schedule background work on app start
        scheduleBackgroundWork()

    }
    
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "\ud83d\udcf1 MainActivity: onStart() called")
        notifyFlutter("onNativeStart")
    }
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "\ud83d\udd04 MainActivity: onResume() called - App in foreground")
        appState = "foreground"
        notifyFlutter("onNativeResume")
    }
    
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "\u23f8\ufe0f MainActivity: onPause() called - App going to background")
        // appState changes at once, so a getAppState call reads background even before the delayed
        // notice below reaches Dart.
        appState = "background"
        // Send with small delay
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "\ud83d\udcde Sending onNativePause to Flutter...")
            notifyFlutter("onNativePause")
        }, 100)
    }
    
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "\u23f9\ufe0f MainActivity: onStop() called - App stopped")
        
        // Send pause immediately
        Log.d(TAG, "\ud83d\udd04 Ensuring onPause callback is sent to Flutter...")
        notifyFlutter("onNativePause")
        
        // Then send stop with slight delay
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "\ud83d\udcde Sending onNativeStop to Flutter...")
            notifyFlutter("onNativeStop")
        }, 200)
    }
    
    override fun onRestart() {
        super.onRestart()
        Log.d(TAG, "\ud83d\udd04 MainActivity: onRestart() called - App restarting")
        notifyFlutter("onNativeRestart")
    }
    
    override fun onDestroy() {
        Log.d(TAG, "\ud83d\udca5 MainActivity: onDestroy() called - App being destroyed")
        // The notice is sent before super.onDestroy, so it goes out before the superclass teardown
        // runs.
        notifyFlutter("onNativeDestroy")
        super.onDestroy()
    }
    
    override fun onLowMemory() {
        super.onLowMemory()
        Log.w(TAG, "\u26a0\ufe0f MainActivity: onLowMemory() called - System low on memory")
        // Always send memory warning to Flutter
        notifyFlutter("onNativeLowMemory")
    }
    
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.w(TAG, "\ud83e\uddf9 MainActivity: onTrimMemory() called - level: $level")

        // For example, TRIM_MEMORY_UI_HIDDEN maps to ui_hidden. Any level not listed here becomes
        // unknown.
        val levelString = when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
            TRIM_MEMORY_RUNNING_LOW -> "running_low"
            TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
            TRIM_MEMORY_UI_HIDDEN -> "ui_hidden"
            TRIM_MEMORY_BACKGROUND -> "background"
            TRIM_MEMORY_MODERATE -> "moderate"
            TRIM_MEMORY_COMPLETE -> "complete"
            else -> "unknown"
        }

        // Always send memory warning to Flutter
        notifyFlutter("onNativeTrimMemory", mapOf("level" to levelString))
    }
    
    /**
     * A new MethodChannel is built on each call. invokeMethod is called with no result callback,
     * so replies or errors from Dart are ignored. When there is no engine, the call does nothing.
     */
    private fun notifyFlutter(method: String, arguments: Any? = null) {
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            MethodChannel(messenger, CHANNEL).invokeMethod(method, arguments)
        }
    }
    
    private fun scheduleBackgroundWork() {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            
            // 15 minutes is the shortest period WorkManager allows. With LINEAR backoff at 10000
            // ms, retries wait about 10 s, 20 s, 30 s and so on.
            val backgroundWorkRequest = PeriodicWorkRequest.Builder(
                BackgroundSyncWorker::class.java, 15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag("navicus_background_sync")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build()
            
            // REPLACE cancels any work already queued under this unique name and enqueues the new
            // request, so each call restarts the period.
            WorkManager.getInstance(applicationContext)
                .enqueueUniquePeriodicWork(
                    "NavicusBackgroundSync",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    backgroundWorkRequest
                )
            
            Log.d(TAG, "\u2705 Background work scheduled successfully")
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to schedule background work: ${e.message}")
        }
    }
    
    private fun cancelBackgroundWork() {
        try {
            // Work is cancelled by its unique name. The tag set in scheduleBackgroundWork is not
            // used here.
            WorkManager.getInstance(applicationContext)
                .cancelUniqueWork("NavicusBackgroundSync")
            Log.d(TAG, "\u2705 Background work cancelled successfully")
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to cancel background work: ${e.message}")
        }
    }
}
