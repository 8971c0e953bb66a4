// Stand-in for Flutter's method channels (no engine, no byte codec here): the messenger carries
// calls by channel name between the app's handlers and the Dart side, which the start or a test
// plays by setting dartSide and calling sendFromDart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    /** The Dart side: receives each call that the app invokes, with its channel name. */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    internal fun toDart(channel: String, call: MethodCall) {
        dartSide?.invoke(channel, call)
    }

    /** The Dart side sends a call to the handler set for the channel; none there: not implemented. */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart(name, MethodCall(method, arguments))
    }
}
