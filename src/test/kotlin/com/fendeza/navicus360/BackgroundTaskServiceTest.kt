/*
 * Checks BackgroundTaskService under Robolectric, which records service starts and stops but does
 * not run them. The test builds the service from the recorded intent, drives onCreate and
 * onStartCommand itself, and destroys it after the stop request. The static isRunning flag is read
 * between these steps. awaitLog polls for log lines that may appear only after the start command
 * has returned.
 */
package com.fendeza.navicus360

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRunsInTheForegroundAndStopCleansUp() {
        BackgroundTaskService.startService(app)
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(BackgroundTaskService::class.java, intent).create().startCommand(0, 1)
        assertTrue(BackgroundTaskService.isRunning())
        val service = shadowOf(controller.get())
        assertEquals(1001, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("navicus_background_service", notification.channelId)
        // savedIntent is the Intent that the PendingIntent was made from, so tapping the
        // notification opens MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(awaitLog("NavicusBackgroundService", "Network connectivity: OK"))
        assertTrue(awaitLog("NavicusBackgroundService", "Periodic tasks completed"))

        BackgroundTaskService.stopService(app)
        // stopService only records the stop request, so the test destroys the service itself
        // before isRunning reads false.
        assertNotNull(shadowOf(app).nextStoppedService)
        controller.destroy()
        assertFalse(BackgroundTaskService.isRunning())
    }

    @Test
    fun nullIntentOfAStickyRestartStartsAgain() {
        val controller = Robolectric.buildService(BackgroundTaskService::class.java).create()
        // A sticky restart delivers a null intent; calling onStartCommand directly with null
        // checks that the service still enters the foreground with id 1001.
        controller.get().onStartCommand(null, 0, 1)
        assertTrue(BackgroundTaskService.isRunning())
        assertEquals(1001, shadowOf(controller.get()).lastForegroundNotificationId)
        controller.destroy()
        assertFalse(BackgroundTaskService.isRunning())
    }
}
