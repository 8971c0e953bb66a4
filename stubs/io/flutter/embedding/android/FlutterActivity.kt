// Stand-in for the Flutter engine's activity (no engine here): an Activity that holds a
// FlutterEngine from onCreate until onDestroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
    }

    override fun onDestroy() {
        super.onDestroy()
        flutterEngine = null
    }
}
