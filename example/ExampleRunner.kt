// Starts the example host under Robolectric, sends the Dart side's calls to each plugin and prints
// each call with its reply; then uses the lightcompressor library once.
// Run: mvn -q test -Dtest=ExampleRunner
package example

import android.os.Environment
import android.provider.DocumentsContract
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.lanranix.lightcompressorlibrary.config.CacheStorageConfiguration
import com.lanranix.lightcompressorlibrary.config.getVideoResizer
import com.lanranix.lightcompressorlibrary.utils.saveVideoInExternal
import com.prinerex.admob_ads.AdmobAdsPlugin
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val host = HostActivity.start()
        fun call(channel: String, method: String, arguments: Map<String, Any?>? = null, user: () -> Unit = {}) =
            host.call(channel, method, arguments).also {
                user()
                println("$channel $method ${arguments?.mapValues { (_, v) -> (v as? ByteArray)?.contentToString() ?: v } ?: ""} -> $it")
            }

        val files = "com.belvaro.files/fileaccess"
        call(files, "getPlatformVersion")
        call("admob_ads", "getPlatformVersion")

        File(Environment.getExternalStorageDirectory(), "Documents").mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri(HostActivity.DOCUMENTS, "primary:Documents")
        call("docpicker", "selectFolder") { host.pick(tree) }
        val picked = call("docpicker", "createDocumentFile", mapOf("file_name" to "notes.txt", "mime_type" to "text/plain")) { host.pick(tree) }
        call("docpicker", "createFileWithDocumentFolder",
            mapOf("file_name" to "photos", "mime_type" to "directory", "parent_folder" to tree.toString()))
        val uri = (picked.value as Map<*, *>)["uri"]
        call("docpicker", "existed", mapOf("file" to uri))
        call("docpicker", "getRealPath", mapOf("uri" to tree.toString()))

        call(files, "open", mapOf("uri" to uri))
        call(files, "writeAll", mapOf("uri" to uri, "buffer" to "hello world".toByteArray()))
        call(files, "setPosition", mapOf("uri" to uri, "position" to 6))
        call(files, "read", mapOf("uri" to uri, "size" to 5))
        call(files, "position", mapOf("uri" to uri))
        call(files, "size", mapOf("uri" to uri))
        call(files, "flush", mapOf("uri" to uri))
        call(files, "close", mapOf("uri" to uri))

        call("admob_ads", "initializeAdFactory")
        val ad = NativeAd(headline = "Example app", body = "An example ad", price = "Free", starRating = 4.5)
        val adView = GoogleMobileAdsPlugin.loadNativeAd(host.engine, AdmobAdsPlugin.FACTORY_ID, ad)!!
        println("native ad rendered: " + listOf(adView.headlineView, adView.bodyView, adView.starRatingView).map { (it as TextView).text })
        call("admob_ads", "destroyAdFactory")

        // The lightcompressor library, as its callers use it.
        val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        saveVideoInExternal(host, "clip.mp4", Environment.DIRECTORY_MOVIES, video)
        println("saveVideoInExternal clip.mp4 -> Movies")
        println("createFileToSave -> " + CacheStorageConfiguration().createFileToSave(host, video, "out.mp4", false))
        println("getVideoResizer auto 1920x1080 -> " + getVideoResizer(false, null, null)?.resize(1920.0, 1080.0))
        println("getVideoResizer 640x360 -> " + getVideoResizer(false, 360.0, 640.0)?.resize(1920.0, 1080.0))
    }
}
