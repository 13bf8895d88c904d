// Stand-in for Flutter's engine, which is not served: the platform channels, joined in-process, and
// the Dart side's two calls on them (invokeMethod and listen).
package io.flutter.plugin.common

/** Keeps each channel's handler by the channel's name. */
class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    internal fun setHandler(channel: String, handler: Any) {
        handlers[channel] = handler
    }

    /** The Dart side's invokeMethod: what the handler answered, null when it answered nothing. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        // Synchronous, unlike Dart's: a later reply is lost, giving null.
        var answer: Any? = null
        (handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = result
                }
            })
        return answer
    }

    /** The Dart side's listen on an event channel: [onEvent] gets each event sent after it. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, EventChannel.EventSink(onEvent))
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error and notImplemented.
     */
    interface Result {
        fun success(result: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) = messenger.setHandler(name, handler)
}

interface PluginRegistry {
    interface PluginRegistrantCallback
}
