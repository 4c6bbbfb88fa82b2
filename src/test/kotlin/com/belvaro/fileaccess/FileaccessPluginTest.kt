package com.belvaro.fileaccess

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import example.HostActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileaccessPluginTest {
    private val host = HostActivity.start()
    private val folder = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }

    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        host.call("com.belvaro.files/fileaccess", method, mapOf(*arguments))

    /** A document created in a folder, as the docpicker hands it on. */
    private fun document(name: String): String {
        val tree = DocumentsContract.buildTreeDocumentUri(HostActivity.DOCUMENTS, "primary:Docs")
        val created = host.call("docpicker", "createFileWithDocumentFolder",
            mapOf("file_name" to name, "mime_type" to "text/plain", "parent_folder" to tree.toString()))
        return (created.value as Map<*, *>)["uri"] as String
    }

    private fun openFileCount() = File("/proc/self/fd").list()!!.size

    @Test
    fun getPlatformVersion() {
        assertEquals("Android 15", call("getPlatformVersion").value)
    }

    @Test
    fun writesThenReadsBackAtTheSharedPosition() {
        val uri = document("data.bin")
        assertEquals(uri, call("open", "uri" to uri).value)
        assertEquals(3, call("write", "uri" to uri, "buffer" to "0123456789".toByteArray(), "offset" to 2, "length" to 3).value)
        assertEquals(2, call("writeAll", "uri" to uri, "buffer" to "ab".toByteArray()).value)
        assertEquals(5L, call("position", "uri" to uri).value)
        assertEquals(5L, call("size", "uri" to uri).value)

        assertEquals(1L, call("setPosition", "uri" to uri, "position" to 1).value)
        assertArrayEquals("34".toByteArray(), call("read", "uri" to uri, "size" to 2).value as ByteArray)
        assertEquals(3L, call("position", "uri" to uri).value)
        // Only the bytes read come back: fewer near the end, none at it.
        assertArrayEquals("ab".toByteArray(), call("read", "uri" to uri, "size" to 3).value as ByteArray)
        assertArrayEquals(ByteArray(0), call("read", "uri" to uri, "size" to 3).value as ByteArray)

        assertEquals(null, call("flush", "uri" to uri).error)
        assertEquals(null, call("close", "uri" to uri).error)
        assertEquals("234ab", File(folder, "data.bin").readText())
    }

    @Test
    fun destroyingTheEngineClosesEveryOpenFile() {
        val before = openFileCount()
        call("open", "uri" to document("a.txt"))
        call("open", "uri" to Uri.fromFile(File(folder, "b.txt").apply { createNewFile() }).toString(), "mode" to "r")
        assertEquals(before + 2, openFileCount())

        host.engine.destroy()
        assertEquals(before, openFileCount())
    }

    @Test
    fun errors() {
        assertEquals("read_fail", call("read", "uri" to "content://never/opened", "size" to 1).error)
        assertEquals("read_fail", call("setPosition", "uri" to "content://never/opened", "position" to 0).error)
        val missing = DocumentsContract.buildDocumentUri(HostActivity.DOCUMENTS, "primary:Docs/missing.txt")
        assertEquals("open_fail", call("open", "uri" to missing.toString()).error)
        assertEquals("notImplemented", call("truncate", "uri" to "x").error)
    }
}
