package com.lanranix.lightcompressorlibrary

import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.lanranix.lightcompressorlibrary.config.CacheStorageConfiguration
import com.lanranix.lightcompressorlibrary.config.StorageConfiguration
import com.lanranix.lightcompressorlibrary.config.VideoResizer
import com.lanranix.lightcompressorlibrary.config.getVideoResizer
import com.lanranix.lightcompressorlibrary.utils.saveVideoInExternal
import example.HostActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LightCompressorTest {
    private val host = HostActivity.start()
    private val bytes = ByteArray(10_000) { (it * 7).toByte() }
    private val video = File.createTempFile("clip", ".mp4").apply { writeBytes(bytes) }
    private val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** The single row saved into a collection, checked, and its uri. */
    private fun savedRow(collection: Uri, relativePath: String): Uri {
        val projection = arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING)
        host.contentResolver.query(collection, projection, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(listOf("clip.mp4", relativePath, "video/mp4", "0"), (1..4).map(it::getString))
            return ContentUris.withAppendedId(collection, it.getLong(0))
        }
    }

    @Test
    fun saveVideoInExternalCopiesIntoDownloads() {
        saveVideoInExternal(host, "clip.mp4", Environment.DIRECTORY_DOWNLOADS, video)

        val row = savedRow(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
        assertArrayEquals(bytes, host.contentResolver.openInputStream(row)!!.use { it.readBytes() })
        val inserted = shadowOf(host.contentResolver).insertStatements.single().contentValues
        assertEquals(1, inserted.getAsInteger(MediaColumns.IS_PENDING))
    }

    @Test
    fun saveVideoInExternalCopiesOtherLocationsIntoVideos() {
        saveVideoInExternal(host, "clip.mp4", "Movies/Clips", video)

        val row = savedRow(videos, "Movies/Clips")
        assertArrayEquals(bytes, host.contentResolver.openInputStream(row)!!.use { it.readBytes() })
    }

    @Test
    fun createFileToSaveMakesANewTempFile() {
        val configuration: StorageConfiguration = CacheStorageConfiguration()
        val file = configuration.createFileToSave(host, video, "ignored.mp4", true)
        assertTrue(file.isFile && file.length() == 0L && file != video)
        assertTrue(file.name.startsWith("clip") && file.name.endsWith("mp4"))
        assertEquals(video.parentFile, file.parentFile)
    }

    @Test
    fun getVideoResizerChoosesAndSizes() {
        assertNull(getVideoResizer(true, 360.0, 640.0))
        assertEquals(640.0 to 360.0, getVideoResizer(false, 360.0, 640.0)!!.resize(1000.0, 1000.0))
        val auto = getVideoResizer(false, 360.0, null)!!
        assertEquals(1280.0 to 720.0, auto.resize(1920.0, 1080.0))
        assertEquals(720.0 to 1280.0, auto.resize(1080.0, 1920.0))
        assertEquals(640.0 to 480.0, auto.resize(640.0, 480.0))
        assertEquals(640.0 to 360.0, VideoResizer.matchSize(640.0, 640.0, false).resize(1920.0, 1080.0))
    }
}
