/*
 * Drives MainActivity through Robolectric's activity controller and plays the Dart side of the
 * lifecycle channel. Calls from the app are collected in received, and send delivers a call to the
 * app's handler. The tests check the replies to channel commands, the order of lifecycle calls,
 * including ones delayed on the main looper, and memory-pressure calls with their level names.
 */
package com.fendeza.navicus360

import android.content.ComponentCallbacks2
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "com.navicus360/lifecycle"
    /**
     * Only create runs here, so each test begins with the activity created but not started; the
     * engine exists from onCreate.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    private val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val received = mutableListOf<MethodCall>()

    init {
        // Calls on other channels are dropped, so methods lists only lifecycle calls, in the order
        // they were sent.
        messenger.dartSide = { name, call -> if (name == channel) received.add(call) }
    }

    private fun methods() = received.map { it.method }

    private fun send(method: String): Any? {
        // sendFromDart calls the handler synchronously, so an answer given at once lands here; if
        // there is no answer, the sentinel is returned.
        var reply: Any? = "no reply"
        messenger.sendFromDart(channel, MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun launchAnswersOnTheChannelAndRunsTheSyncWork() {
        controller.start().resume()
        assertEquals("foreground", send("getAppState"))
        assertTrue(awaitLog("NavicusBackgroundWorker", "Work completed successfully"))
    }

    @Test
    fun channelCommandsReplyAndDriveTheService() {
        val app = controller.get().application
        assertEquals("background", send("getAppState"))
        controller.start().resume()
        assertEquals("foreground", send("getAppState"))
        assertEquals("Background work scheduled", send("scheduleBackgroundWork"))
        assertEquals("Background work cancelled", send("cancelBackgroundWork"))
        assertEquals(false, send("isBackgroundServiceRunning"))
        assertEquals("Background service started", send("startBackgroundService"))
        // The app only asks for the start; the test builds and starts the service from that intent
        // so that isRunning can become true.
        val service = Robolectric.buildService(BackgroundTaskService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals(true, send("isBackgroundServiceRunning"))
        assertEquals("Background service stopped", send("stopBackgroundService"))
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        assertEquals(false, send("isBackgroundServiceRunning"))
        controller.pause()
        assertEquals("background", send("getAppState"))
        assertEquals("not implemented", send("bogus"))
    }

    @Test
    fun lifecycleReachesFlutterInOrderWithTheDelayedCalls() {
        controller.start().resume().pause()
        assertEquals(listOf("onNativeStart", "onNativeResume"), methods())
        // Just after pause, no onNativePause has arrived yet. After 100 ms and stop, there are
        // two. onNativeStop comes only once the looper has run 200 ms past stop, since 199 ms
        // still leaves four calls.
        idleFor(100)
        controller.stop()
        assertEquals(listOf("onNativeStart", "onNativeResume", "onNativePause", "onNativePause"), methods())
        idleFor(199)
        assertEquals(4, received.size)
        idleFor(1)
        controller.restart()
        controller.destroy()
        assertEquals(
            listOf("onNativeStop", "onNativeRestart", "onNativeStart", "onNativeDestroy"),
            methods().drop(4)
        )
    }

    @Test
    fun memoryPressureReachesFlutterWithTheLevelName() {
        val activity = controller.get()
        activity.onLowMemory()
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.onTrimMemory(42)
        assertEquals(listOf("onNativeLowMemory", "onNativeTrimMemory", "onNativeTrimMemory"), methods())
        // onLowMemory carries no arguments, TRIM_MEMORY_RUNNING_LOW is sent as running_low, and an
        // unlisted level such as 42 is sent as unknown.
        assertEquals(listOf(null, mapOf("level" to "running_low"), mapOf("level" to "unknown")), received.map { it.arguments })
    }
}
