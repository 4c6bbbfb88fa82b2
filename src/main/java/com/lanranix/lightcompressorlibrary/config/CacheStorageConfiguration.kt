/*
 * Places each compressed video in a new temporary file named after the source video.
 */
package com.lanranix.lightcompressorlibrary.config

import android.content.Context
import java.io.File

class CacheStorageConfiguration : StorageConfiguration {
    /**
     * createTempFile adds a random part between the name and extension, and throws if the base
     * name is under three characters.
     */
    override fun createFileToSave(
        context: Context,
        videoFile: File,
        fileName: String,
        overwrite: Boolean
    ): File = File.createTempFile(videoFile.nameWithoutExtension, ".${videoFile.extension}")
}
