/*
 * Runs a WorkManager job that, on the IO dispatcher, checks whether a host answers one ping, waits
 * through two fixed delays, and logs how much of the maximum heap is in use. doWork calls
 * performBackgroundSync, which runs the four steps in a fixed order. Each step catches and logs
 * its own exceptions, so a failing step does not stop the later ones. An exception that does reach
 * doWork becomes a retry or a final failure, depending on how many attempts WorkManager has
 * already made.
 */
package com.fendeza.navicus360

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Background worker for periodic data synchronization and maintenance tasks
 */
class BackgroundSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "NavicusBackgroundWorker"
    }

    /**
     * Returns success when the sync finishes without throwing. The Result goes back to
     * WorkManager, which schedules any retry itself.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "\uD83D\uDD04 BackgroundSyncWorker: Starting background sync work...")
            
            performBackgroundSync()
            
            Log.d(TAG, "\u2705 BackgroundSyncWorker: Work completed successfully")
            Result.success()
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274C BackgroundSyncWorker: Work failed - ${e.message}")
            
            // Retry up to 3 times if it fails
            if (runAttemptCount < 3) {
                // runAttemptCount is 0 on the first run, so runs with counts 0, 1 and 2 ask for a
                // retry and the run with count 3 fails. For example, a failure on the first run
                // logs attempt 1/3.
                Log.d(TAG, "\uD83D\uDD04 BackgroundSyncWorker: Retrying... (attempt ${runAttemptCount + 1}/3)")
                Result.retry()
            } else {
                Log.e(TAG, "\u274C BackgroundSyncWorker: Max retries reached, failing")
                Result.failure()
            }
        }
    }

    /**
     * Perform essential background synchronization tasks
     */
    private suspend fun performBackgroundSync() {
        // Moves all steps onto the IO dispatcher because waitFor in the ping step blocks its
        // thread until the process exits.
        withContext(Dispatchers.IO) {
            Log.d(TAG, "\uD83D\uDCCA Performing background data synchronization...")
            
            // Check network connectivity
            checkNetworkConnectivity()
            
            // Sync critical application data
            syncCriticalData()
            
            // Process pending notifications
            processPendingNotifications()
            
            // Update app health metrics
            updateHealthMetrics()
            
            Log.d(TAG, "\u2705 Background sync tasks completed")
        }
    }

    /**
     * Check network connectivity status
     */
    private suspend fun checkNetworkConnectivity() {
        try {
            Log.d(TAG, "\uD83C\uDF10 Checking network connectivity...")
            
            // The host comes from the navicus.ping.host system property, with a fixed default.
            // Runtime.exec splits the command string on whitespace into arguments. If the process
            // cannot be started, exec throws into the catch below, which only logs, so the sync
            // goes on.
            val process = Runtime.getRuntime().exec("ping -c 1 ${System.getProperty("navicus.ping.host", "8.8.8.8")}")
            // waitFor blocks until ping exits; the process and its streams are then released.
            // Exit code 0 means a reply came back; any other code counts as unavailable.
            val exitCode = try { process.waitFor() } finally { process.destroy() }
            
            if (exitCode == 0) {
                Log.d(TAG, "\u2705 Network connectivity: Available")
            } else {
                Log.w(TAG, "\u26A0\uFE0F Network connectivity: Limited or unavailable")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274C Network connectivity check failed: ${e.message}")
        }
    }

    /**
     * Sync critical application data
     */
    private suspend fun syncCriticalData() {
        try {
            Log.d(TAG, "\uD83D\uDCCA Syncing critical application data...")
            
            // Simulate data sync work
            delay(1000)
            
            Log.d(TAG, "\u2705 Critical data sync completed")
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274C Critical data sync failed: ${e.message}")
        }
    }

    /**
     * Process any pending notifications or alerts
     */
    private suspend fun processPendingNotifications() {
        try {
            Log.d(TAG, "\uD83D\uDCEC Processing pending notifications...")
            
            delay(500)
            
            Log.d(TAG, "\u2705 Notification processing completed")
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274C Notification processing failed: ${e.message}")
        }
    }

    /**
     * Update application health metrics
     */
    private suspend fun updateHealthMetrics() {
        try {
            Log.d(TAG, "\uD83D\uDCC8 Updating app health metrics...")
            
            // Check memory usage
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory
            // Measures used heap against maxMemory, the most the heap may grow to, rather than the
            // current totalMemory. Integer division truncates, so 96 MB used of a 128 MB limit
            // gives 75.
            val memoryUsagePercent = (usedMemory * 100 / maxMemory)
            
            Log.d(TAG, "\uD83E\uDDE0 Current memory usage: $memoryUsagePercent%")
            
            // Log memory warning if needed
            if (memoryUsagePercent > 80) {
                // Only logged, and the comparison is strict, so a reading of exactly 80 does not
                // reach this branch.
                Log.w(TAG, "\u26A0\uFE0F High memory usage detected in background worker")
            }
            
            Log.d(TAG, "\u2705 Health metrics updated")
            
        } catch (e: Exception) {
            Log.e(TAG, "\u274C Health metrics update failed: ${e.message}")
        }
    }
}
