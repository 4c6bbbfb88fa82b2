package com.prinerex.admob_ads

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class AdmobAdsPlugin : FlutterPlugin, MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Kept so later method calls can reach the engine and the application context.
     */
    private lateinit var engineBinding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engineBinding = binding
        channel = MethodChannel(binding.binaryMessenger, "admob_ads")
        channel.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Free up resources when the engine is detached.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // valueOf throws IllegalArgumentException for a method name that is not in CallMethod.
        // Such calls are never answered with notImplemented.
        when (CallMethod.valueOf(call.method)) {
            CallMethod.getPlatformVersion -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            // Registers under FACTORY_ID. Native ads requested with that factory id are built by
            // this factory until destroyAdFactory runs.
            CallMethod.initializeAdFactory -> {
                GoogleMobileAdsPlugin.registerNativeAdFactory(
                    engineBinding.flutterEngine,
                    FACTORY_ID,
                    ListTileNativeAdFactory(engineBinding.applicationContext)
                )
                result.success(null)
            }
            CallMethod.destroyAdFactory -> {
                GoogleMobileAdsPlugin.unregisterNativeAdFactory(
                    engineBinding.flutterEngine,
                    FACTORY_ID
                )
                result.success(null)
            }
        }
    }

    /**
     * Entry names must match the channel method strings exactly, since valueOf is case-sensitive.
     */
    enum class CallMethod {
        initializeAdFactory,
        destroyAdFactory,
        getPlatformVersion
    }

    companion object {
        const val FACTORY_ID = "admob_native_ad_factory"
    }
}
