/*
 * Publishes a finished video file to shared storage through MediaStore on Android 10 and later. It
 * inserts a pending entry, copies the file's bytes into it, then clears the pending flag to
 * publish it.
 */
package com.lanranix.lightcompressorlibrary.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RequiresApi(Build.VERSION_CODES.Q)
fun saveVideoInExternal(
    context: Context,
    videoFileName: String,
    saveLocation: String,
    videoFile: File
) {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, videoFileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        put(MediaStore.MediaColumns.RELATIVE_PATH, saveLocation)
        // A pending entry stays hidden from other apps while its bytes are still being written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    // The Downloads folder maps to the Downloads collection; any other relative path goes to the
    // primary external video collection.
    val newUri: Uri = if (saveLocation == Environment.DIRECTORY_DOWNLOADS) {
        MediaStore.Downloads.EXTERNAL_CONTENT_URI
    } else {
        collection
    }

    // insert returns null on failure, and then nothing is copied or reported.
    val uri = context.contentResolver.insert(newUri, values)

    uri?.let {
        // Save the video to the MediaStore entry
        context.contentResolver.openFileDescriptor(uri, "rw")
            ?.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { outputStream ->
                    FileInputStream(videoFile).use { inputStream ->
                        val buffer = ByteArray(4 * 1024) // 4k
                        var read: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (inputStream.read(buffer).also { read = it } > 0) {
                            outputStream.write(buffer, 0, read)
                        }
                    }
                }
            }

        // Clearing first makes the update change only the pending flag, not the name, type or
        // path.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        context.contentResolver.update(uri, values, null, null)
    }
}
