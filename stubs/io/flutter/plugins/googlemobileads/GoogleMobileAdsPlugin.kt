// Stand-in for the Google Mobile Ads Flutter plugin's native-ad factory registry (ad services are
// not rebuilt here): factories kept per engine and id, and a loaded ad rendered by its factory.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine

class GoogleMobileAdsPlugin {
    fun interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: MutableMap<String, Any>?): NativeAdView
    }

    companion object {
        private val factories = HashMap<Pair<FlutterEngine, String>, NativeAdFactory>()

        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory) {
            // A repeated id replaces the old factory here, and the engine needs no plugin added,
            // whereas the real plugin keeps the first and returns false.
            factories[engine to factoryId] = factory
        }

        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): NativeAdFactory? =
            factories.remove(engine to factoryId)

        /** What the plugin does when a native ad loads for a factory id; null when none is registered. */
        fun loadNativeAd(engine: FlutterEngine, factoryId: String, nativeAd: NativeAd): NativeAdView? =
            factories[engine to factoryId]?.createNativeAd(nativeAd, null)
    }
}
