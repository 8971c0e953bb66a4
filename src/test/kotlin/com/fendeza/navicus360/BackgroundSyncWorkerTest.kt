/*
 * Runs BackgroundSyncWorker's doWork once under Robolectric, with WorkerParameters for the first
 * attempt, and checks for a success result and for its log lines on connectivity and health
 * metrics.
 */
package com.fendeza.navicus360

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncWorkerTest {
    @Test
    fun syncSucceedsWithConnectivityOnThisMachine() {
        val worker = BackgroundSyncWorker(RuntimeEnvironment.getApplication(), WorkerParameters(0))
        assertEquals(CoroutineWorker.Result.success(), runBlocking { worker.doWork() })
        // ShadowLog keeps the Log calls made during the test, so the worker's lines can be read
        // back by their tag.
        val messages = ShadowLog.getLogsForTag("NavicusBackgroundWorker").map { it.msg }
        assertTrue(messages.any { "Network connectivity: Available" in it })
        assertTrue(messages.any { "Health metrics updated" in it })
    }
}
