package com.prinerex.admob_ads

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import example.HostActivity
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobAdsPluginTest {
    private val host = HostActivity.start()

    private fun call(method: String) = host.call("admob_ads", method)

    private fun render(ad: NativeAd): NativeAdView {
        assertEquals(null, call("initializeAdFactory").error)
        return GoogleMobileAdsPlugin.loadNativeAd(host.engine, AdmobAdsPlugin.FACTORY_ID, ad)!!
    }

    private fun NativeAdView.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun NativeAdView.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun getPlatformVersion() {
        assertEquals("Android 15", call("getPlatformVersion").value)
    }

    @Test
    fun initializeRegistersTheFactoryAndDestroyRemovesIt() {
        val ad = NativeAd(headline = "Hi")
        assertNull(GoogleMobileAdsPlugin.loadNativeAd(host.engine, AdmobAdsPlugin.FACTORY_ID, ad))
        assertEquals(null, call("initializeAdFactory").value)
        assertNotNull(GoogleMobileAdsPlugin.loadNativeAd(host.engine, AdmobAdsPlugin.FACTORY_ID, ad))

        assertEquals(null, call("destroyAdFactory").value)
        assertNull(GoogleMobileAdsPlugin.loadNativeAd(host.engine, AdmobAdsPlugin.FACTORY_ID, ad))
    }

    @Test
    fun rendersEveryAssetIntoTheLayout() {
        val icon = ColorDrawable(0xFF0000FF.toInt())
        val ad = NativeAd(NativeAd.Image(icon), "Headline", "Body", "Free", 4.5, "Maker")
        val view = render(ad)

        assertEquals(View.VISIBLE, view.visibility(R.id.tvAd))
        assertSame(icon, view.findViewById<ImageView>(R.id.ivAdThumb).drawable)
        assertEquals("Headline", view.text(R.id.tvAdTitle))
        assertEquals("Body", view.text(R.id.tvAdDescription))
        assertEquals(View.VISIBLE, view.visibility(R.id.tvAdDescription))
        assertEquals("Free · 4.5 ★", view.text(R.id.tvSocialContext))
        assertEquals(listOf(R.id.ivAdThumb, R.id.tvAdTitle, R.id.tvAdDescription, R.id.adMediaView, R.id.btnCTA, R.id.adChoiceContainer, R.id.tvSocialContext),
            listOf(view.iconView, view.headlineView, view.bodyView, view.mediaView, view.callToActionView, view.adChoicesView, view.starRatingView).map { it!!.id })
        assertSame(ad, view.ad)
    }

    @Test
    fun missingAssetsAreHiddenAndSocialContextFallsBack() {
        val bare = render(NativeAd(headline = "H", body = ""))
        assertEquals(View.INVISIBLE, bare.visibility(R.id.tvAd))
        assertEquals(View.INVISIBLE, bare.visibility(R.id.tvAdDescription))
        assertEquals(View.INVISIBLE, render(NativeAd(body = null)).visibility(R.id.tvAdDescription))

        assertEquals("Free", render(NativeAd(price = "Free", advertiser = "Maker")).text(R.id.tvSocialContext))
        assertEquals("3.0 ★", render(NativeAd(starRating = 3.0, advertiser = "Maker")).text(R.id.tvSocialContext))
        assertEquals("Maker", render(NativeAd(advertiser = "Maker")).text(R.id.tvSocialContext))
    }
}
