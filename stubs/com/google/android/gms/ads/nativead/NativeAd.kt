// Stand-in for the Google Mobile Ads SDK's native ad and its views (ad services are not rebuilt
// here): an ad holds the assets it is given, and the view holds the asset views set on it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd(
    val icon: Image? = null,
    val headline: String? = null,
    val body: String? = null,
    val price: String? = null,
    val starRating: Double? = null,
    val advertiser: String? = null,
) {
    class Image(val drawable: Drawable?)
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null
    var adChoicesView: AdChoicesView? = null
    var starRatingView: View? = null
    var ad: NativeAd? = null
        private set

    fun setNativeAd(nativeAd: NativeAd) {
        ad = nativeAd
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

class AdChoicesView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
