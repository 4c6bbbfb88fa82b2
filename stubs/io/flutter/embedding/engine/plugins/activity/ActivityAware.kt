// Stand-in for Flutter's ActivityAware and ActivityPluginBinding (the engine is not served here).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * This binding keeps only result listeners and cannot remove them, whereas Flutter's also offers
 * removal and permission and intent listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    internal val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners += listener
    }
}
