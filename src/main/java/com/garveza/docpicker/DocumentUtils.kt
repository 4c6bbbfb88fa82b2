package com.garveza.docpicker

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

object DocumentUtils {
    /**
     * The absolute path of the file that a tree's document uri points at. A document id is
     * "<volume>:<path>": "primary" lies under the primary external storage folder, any other
     * volume under /storage/<volume>.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getPath(context: Context, uri: Uri): String {
        val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
        val volume = if (parts[0] == "primary") Environment.getExternalStorageDirectory() else File("/storage", parts[0])
        return File(volume, parts.getOrElse(1) { "" }).path
    }
}
