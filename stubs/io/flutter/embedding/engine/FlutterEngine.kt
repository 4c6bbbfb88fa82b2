// Stand-in for Flutter's engine (not served here): it attaches the plugins added to it, and an
// activity to the ActivityAware ones, hands that activity's results to their listeners, keeps each
// channel's handler and delivers the Dart side's calls to it.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) : BinaryMessenger {
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, this, this)
    private val plugins = mutableListOf<FlutterPlugin>()
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private var activityBinding: ActivityPluginBinding? = null

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Adding the same plugin class twice attaches it twice here, whereas Flutter's engine logs a
     * warning and ignores the second one.
     */
    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        // A second activity replaces the binding without detaching plugins from the first, whereas
        // Flutter's engine detaches them first.
        val activityBinding = ActivityPluginBinding(activity).also { activityBinding = it }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
    }

    /** Every listener sees the result; true when one of them consumed it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.resultListeners.orEmpty()
            .fold(false) { consumed, listener -> listener.onActivityResult(requestCode, resultCode, data) || consumed }

    /** A call from the Dart side; notImplemented when no handler is set on its channel. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    fun destroy() {
        if (activityBinding != null) plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
