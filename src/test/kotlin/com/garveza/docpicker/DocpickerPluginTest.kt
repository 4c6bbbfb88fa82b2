package com.garveza.docpicker

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import example.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocpickerPluginTest {
    private val host = HostActivity.start()
    private val folder = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }
    private val tree = DocumentsContract.buildTreeDocumentUri(HostActivity.DOCUMENTS, "primary:Docs")

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = host.call("docpicker", method, mapOf(*arguments))

    private fun createInFolder(name: String, mimeType: String) =
        call("createFileWithDocumentFolder", "file_name" to name, "mime_type" to mimeType, "parent_folder" to tree.toString()).value as Map<*, *>

    @Test
    fun selectFolderRepliesThePickedTreeAndPersistsAccess() {
        val reply = call("selectFolder")
        // A call answered while the picker is open leaves the picker's reply to the picker.
        assertEquals("/data/x.txt", call("getRealPath", "uri" to "file:///data/x.txt").value)
        assertEquals(3949, host.pick(tree))

        assertEquals(mapOf("uri" to tree.toString(), "absolute_path" to folder.path), reply.value)
        val permission = host.contentResolver.persistedUriPermissions.single()
        assertEquals(tree, permission.uri)
        assertTrue(permission.isReadPermission && permission.isWritePermission)
    }

    @Test
    fun createDocumentFileCreatesInThePickedFolder() {
        val reply = call("createDocumentFile", "file_name" to "notes.txt", "mime_type" to "text/plain")
        assertEquals(3948, host.pick(tree))

        val created = reply.value as Map<*, *>
        assertEquals(false, created["overwrite"])
        assertEquals("primary:Docs/notes.txt", DocumentsContract.getDocumentId(Uri.parse(created["uri"] as String)))
        assertTrue(File(folder, "notes.txt").isFile)
    }

    @Test
    fun createFileWithDocumentFolderReusesASameNamedFileAndMakesFolders() {
        val first = createInFolder("a.txt", "text/plain")
        assertEquals(false, first["overwrite"])
        val again = createInFolder("a.txt", "text/plain")
        assertEquals(mapOf("uri" to first["uri"], "overwrite" to true), again)

        assertEquals(false, createInFolder("pictures", "directory")["overwrite"])
        assertTrue(File(folder, "pictures").isDirectory)
        assertEquals(true, createInFolder("pictures", "directory")["overwrite"])
    }

    @Test
    fun existed() {
        val document = createInFolder("here.txt", "text/plain")["uri"]
        val missing = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Docs/gone.txt")
        assertEquals(true, call("existed", "file" to document).value)
        assertEquals(false, call("existed", "file" to missing.toString()).value)
        assertEquals(true, call("existed", "file" to Uri.fromFile(folder).toString()).value)
        assertEquals(false, call("existed", "file" to "file:///no/such/file").value)
    }

    @Test
    fun getRealPath() {
        assertEquals("/data/x.txt", call("getRealPath", "uri" to "file:///data/x.txt").value)
        assertEquals(folder.path, call("getRealPath", "uri" to tree.toString()).value)
    }

    @Test
    fun documentUtilsMapsVolumeIds() {
        val other = DocumentsContract.buildTreeDocumentUri(HostActivity.DOCUMENTS, "1A2B-3C4D:Music")
        val song = DocumentsContract.buildDocumentUriUsingTree(other, "1A2B-3C4D:Music/a.mp3")
        assertEquals("/storage/1A2B-3C4D/Music/a.mp3", DocumentUtils.getPath(host, song))
        assertEquals(File(folder, "b.txt").path, DocumentUtils.getPath(host, DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Docs/b.txt")))
    }

    @Test
    fun errorsAndCancelledPicker() {
        assertEquals("invalid_arguments", call("createDocumentFile", "file_name" to "", "mime_type" to "text/plain").error)
        assertEquals("invalid_arguments", call("createFileWithDocumentFolder", "file_name" to "a", "mime_type" to "text/plain").error)
        assertEquals("invalid_arguments", call("existed").error)
        assertEquals("invalid_arguments", call("getRealPath", "uri" to "").error)
        assertEquals("invalid_scheme", call("existed", "file" to "https://example.org/a").error)
        assertEquals("invalid_scheme", call("getRealPath", "uri" to "https://example.org/a").error)
        val notATree = DocumentsContract.buildDocumentUri(HostActivity.DOCUMENTS, "primary:Docs")
        assertEquals("invalid_uri", call("getRealPath", "uri" to notATree.toString()).error)

        val cancelled = call("selectFolder")
        host.pick(null)
        assertTrue(cancelled.done)
        assertEquals(null, cancelled.value)
    }
}
