package com.fendeza.navicus360

import android.Manifest
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start (README): runs the app under Robolectric as its Android host and plays the Dart side
 * of the lifecycle channel, sending each method name read from standard input. Not a test:
 * Surefire does not pick up this name.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val channel = "com.navicus360/lifecycle"
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<BackgroundTaskService>? = null
    private var startId = 0

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Android grants these install-time permissions from the manifest; Robolectric does not.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartSide = { name, call -> println("Dart received on $name: ${call.method} ${call.arguments ?: ""}") }
        controller.start().resume()
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { method ->
            println("Dart sends: $method")
            messenger.sendFromDart(channel, MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) = println("Dart reply to $method: $result")
                override fun notImplemented() = println("Dart reply to $method: not implemented")
            })
            runServices()
        }
        controller.pause()
        idleFor(100)
        controller.stop()
        idleFor(200)
        controller.destroy()
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The host's part: runs each service that the app started and destroys one that it stopped. */
    private fun runServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val running = service ?: Robolectric.buildService(BackgroundTaskService::class.java, intent).create()
            running.get().onStartCommand(intent, 0, ++startId)
            service = running
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach {
            service?.destroy()
            service = null
        }
    }
}
