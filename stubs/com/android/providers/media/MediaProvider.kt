// Stand-in for the device's media store (authority "media"): inserted rows are kept in memory with
// their collection, each row's content is a file in the app's files folder, and a collection's rows
// can be queried back.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaProvider : ContentProvider() {
    // A row's id is its index plus one.
    private val rows = mutableListOf<Pair<Uri, ContentValues>>()

    private fun row(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1].second

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += uri to ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        row(uri)
        val file = File(context!!.filesDir, "media-${ContentUris.parseId(uri)}")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        row(uri).putAll(values ?: return 0)
        return 1
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
        return MatrixCursor(columns).apply {
            rows.forEachIndexed { index, (collection, values) ->
                if (collection == uri) addRow(columns.map { if (it == MediaColumns._ID) index + 1 else values.get(it) })
            }
        }
    }

    override fun getType(uri: Uri): String? = row(uri).getAsString(MediaColumns.MIME_TYPE)
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
