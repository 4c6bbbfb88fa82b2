/*
 * Builds the list-tile native ad view used by the Google Mobile Ads Flutter plugin. createNativeAd
 * inflates one fixed layout, fills its views from the NativeAd, assigns each view to its matching
 * asset slot on the NativeAdView, and binds the ad last.
 */
package com.prinerex.admob_ads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

internal class ListTileNativeAdFactory(
    private val context: Context,
) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: MutableMap<String, Any>?
    ): NativeAdView {
        // Inflated with no parent, so the layout root must itself be a NativeAdView or the cast
        // throws.
        val adView = LayoutInflater.from(context)
            .inflate(
                R.layout.list_tile_native_ad,
                null
            ) as NativeAdView

        val tvAd = adView.findViewById<TextView>(R.id.tvAd)
        val adThumbView = adView.findViewById<ImageView>(R.id.ivAdThumb)
        // The tvAd label appears only with an icon; INVISIBLE keeps its space, so the tile keeps
        // its shape.
        if (nativeAd.icon != null) {
            tvAd.visibility = View.VISIBLE
            adThumbView.setImageDrawable(nativeAd.icon?.drawable)
        } else {
            tvAd.visibility = View.INVISIBLE
        }
        adView.iconView = adThumbView

        val tvAdTitle = adView.findViewById<TextView>(R.id.tvAdTitle)
        tvAdTitle.text = nativeAd.headline
        adView.headlineView = tvAdTitle

        val tvDescription = adView.findViewById<TextView>(R.id.tvAdDescription)
        tvDescription.text = nativeAd.body

        // A null or empty body hides the description but keeps its space.
        if (nativeAd.body.isNullOrEmpty()) {
            tvDescription.visibility = View.INVISIBLE
        } else {
            tvDescription.visibility = View.VISIBLE
        }
        adView.bodyView = tvDescription

        // Add the video if present in the ad
        val mediaView = adView.findViewById<MediaView>(R.id.adMediaView)
        adView.mediaView = mediaView

        val actionButton = adView.findViewById<View>(R.id.btnCTA)
        adView.callToActionView = actionButton

        val adChoiceIconContainer = adView.findViewById<AdChoicesView>(R.id.adChoiceContainer)
        adView.adChoicesView = adChoiceIconContainer

        val socialContextView = adView.findViewById<TextView>(R.id.tvSocialContext)
        // This view may be absent from the layout, in which case findViewById returns null and the
        // block is skipped.
        if (socialContextView != null) {
            val price = nativeAd.price
            val rating = nativeAd.starRating
            // Price with rating uses the combined label, then price alone, then rating alone, then
            // the advertiser name; for example, price set and rating null shows just the price.
            socialContextView.text = if (price != null && rating != null) {
                adView.context.getString(R.string.price_and_rating_label, price, rating)
            } else if (price != null) {
                price
            } else if (rating != null) {
                adView.context.getString(R.string.rating_label, rating)
            } else {
                nativeAd.advertiser
            }
        }
        adView.starRatingView = socialContextView
        // Called after every asset view is assigned, so the ad is bound to the complete set of
        // views.
        adView.setNativeAd(nativeAd)
        return adView
    }
}
