// The host app's part, as a Flutter app's activity does it: it creates the engine, adds the three
// plugins (what Flutter's generated plugin registrant does), attaches itself to them and hands them
// its activity results. call() sends a call from the Dart side.
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.externalstorage.ExternalStorageProvider
import com.android.providers.media.MediaProvider
import com.belvaro.fileaccess.FileaccessPlugin
import com.garveza.docpicker.DocpickerPlugin
import com.prinerex.admob_ads.AdmobAdsPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HostActivity : Activity() {
    lateinit var engine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine(this)
        engine.add(FileaccessPlugin())
        engine.add(DocpickerPlugin())
        engine.add(AdmobAdsPlugin())
        engine.attachToActivity(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        engine.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        engine.destroy()
        super.onDestroy()
    }

    /** A call from the Dart side; its reply lands in the returned Reply, at once or later. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
        Reply().also { engine.send(channel, MethodCall(method, arguments), it) }

    /**
     * Plays the user in the picker that the last call started: its request code, and the picked
     * folder's tree uri (null cancels).
     */
    fun pick(treeUri: android.net.Uri?): Int {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, if (treeUri == null) RESULT_CANCELED else RESULT_OK, Intent().setData(treeUri))
        return started.requestCode
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            done = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            error = errorCode
        }

        override fun notImplemented() = error("notImplemented", null, null)

        override fun toString() = when {
            !done -> "(no reply)"
            error != null -> "error $error"
            else -> (value as? ByteArray)?.contentToString() ?: value.toString()
        }
    }

    companion object {
        const val DOCUMENTS = "com.android.externalstorage.documents"

        /** Registers the device's storage stand-ins and starts the host under Robolectric. */
        fun start(): HostActivity {
            Robolectric.setupContentProvider(ExternalStorageProvider::class.java, DOCUMENTS)
            Robolectric.setupContentProvider(MediaProvider::class.java, "media")
            return Robolectric.buildActivity(HostActivity::class.java).setup().get()
        }
    }
}
