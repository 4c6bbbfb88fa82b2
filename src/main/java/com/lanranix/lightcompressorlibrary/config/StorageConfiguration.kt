package com.lanranix.lightcompressorlibrary.config

import android.content.Context
import java.io.File

/**
 * Decides where a compressed video is written.
 */
interface StorageConfiguration {
    fun createFileToSave(
        context: Context,
        videoFile: File,
        fileName: String,
        overwrite: Boolean
    ): File
}
