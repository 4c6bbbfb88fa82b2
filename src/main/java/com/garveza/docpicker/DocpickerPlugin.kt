/*
 * Connects a Flutter "docpicker" method channel to the Android Storage Access Framework. It can
 * pick folders, create or reuse documents in them, check whether a file or content URI exists, and
 * resolve document URIs to paths. The calls selectFolder and createDocumentFile save their reply
 * and the requested name and type in fields, then launch the system folder picker.
 * onActivityResult routes the picked URI by request code to handlePickFolder or
 * handlePickFolderCreateFile, which answer through that saved reply. The other calls answer at
 * once. Every handler needs the activity kept in act by the lifecycle callbacks.
 */
package com.garveza.docpicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File

/**
 * Covers deprecated APIs such as Activity.startActivityForResult, used to launch the picker.
 */
@Suppress("DEPRECATION")
class DocpickerPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    companion object {
        /**
         * These request codes tell onActivityResult which picker flow to finish; results with any
         * other code are left for other listeners.
         */
        const val DOC_PICKER_CREATE_FILE_REQUEST_CODE = 3948
        const val DOC_PICKER_SELECT_FOLDER_REQUEST_CODE = 3949
    }

    /**
     * Assigned in onAttachedToEngine, which must run before onDetachedFromEngine reads it.
     */
    private lateinit var channel : MethodChannel
    /**
     * Null whenever no activity is attached; handlers then reply with "no_activity".
     */
    private var act: Activity? = null

    /**
     * Holds the reply of the call that opened the picker, so that the picker's outcome is sent to
     * it.
     */
    private var result: MethodChannel.Result? = null

    /**
     * Carried from a createDocumentFile call to the later activity result, because the picker
     * intent itself carries no file name or type.
     */
    private var fileName: String = ""
    private var mimeType: String = ""

    /**
     * Answers the "existed" call. A "file" URI is checked on the filesystem, and a "content" URI
     * by trying to open it. Any other scheme, including none, gives "invalid_scheme", so a bare
     * path such as "/sdcard/a.txt" is rejected. An activity is required even for file URIs.
     */
    private fun handleCheckExisted(path: String, result: MethodChannel.Result) {
        val act = this.act ?: return result.error("no_activity", "no activity is attached", "")

        val uri = Uri.parse(path)
        when (uri.scheme) {
            "file" -> {
                val file = File(uri.path!!)
                result.success(file.exists())
                return
            }
            "content" -> {
                result.success(isDocumentExisted(act, uri))
                return
            }
        }

        result.error("invalid_scheme", "uri scheme is not recognized", "")
    }

    /**
     * A "file" URI replies with its path unchanged. A "content" URI is read as a tree URI, and its
     * document URI goes to DocumentUtils.getPath. Any throwable along the way, or a null
     * DocumentFile, is reported as "invalid_uri".
     */
    private fun handleGetDocRealPath(uri: String, result: MethodChannel.Result) {
        val act = this.act ?: return result.error("no_activity", "no activity is attached", "")

        val uriValue = Uri.parse(uri)
        when (uriValue.scheme) {
            "file" -> {
                result.success(uriValue.path)
                return
            }
            "content" -> {
                try {
                    val documentFile = DocumentFile.fromTreeUri(act, uriValue)
                    if (documentFile != null) {
                        val absolutePath = DocumentUtils.getPath(act, documentFile.uri)
                        result.success(absolutePath)
                        return
                    }
                    result.error("invalid_uri", "uri is not a document uri is not recognized", "")
                } catch (e: Throwable) {
                    result.error("invalid_uri", "uri is not a document uri is not recognized", "")
                }
                return
            }
        }

        result.error("invalid_scheme", "uri scheme is not recognized", "")
    }

    /**
     * Finishes selectFolder by replying to the saved result with a map of "uri" and
     * "absolute_path". A failure while persisting the permission also lands in the catch and is
     * reported as "invalid_uri".
     */
    private fun handlePickFolder(folderUri: Uri) {
        val act = this.act ?: return

        try {
            val context = act.applicationContext
            // Persisting access keeps the folder usable after restarts.
            context.contentResolver.takePersistableUriPermission(
                folderUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Runs only after the permission is taken, so the reply is never sent for a folder
            // whose access was not persisted.
            val documentFolderFile = DocumentFile.fromTreeUri(act, folderUri)
            if (documentFolderFile != null) {
                val absolutePath = DocumentUtils.getPath(
                    act,
                    documentFolderFile.uri
                )

                result?.success(
                    mapOf<String, String>(
                        "uri" to folderUri.toString(),
                        "absolute_path" to absolutePath
                    )
                )

                return
            }

            result?.error("invalid_uri", "uri is not a document uri is not recognized", "")
        } catch (e: Throwable) {
            result?.error("invalid_uri", "uri is not a document uri is not recognized", "")
        }
    }

    /**
     * Used both after the picker, with the saved reply, and directly by
     * createFileWithDocumentFolder with a folder URI the caller already holds. If parentFolderFile
     * is null, no entries are checked and nothing is created, so the call ends with
     * "error_create_file".
     */
    private fun handlePickFolderCreateFile(
        fileName: String,
        mimeType: String,
        folderUri: Uri,
        result: MethodChannel.Result? = null,
    ) {
        val act = this.act ?: run { result?.error("no_activity", "no activity is attached", ""); return }

        var createdDocFile: DocumentFile? = null
        val parentFolderFile = DocumentFile.fromTreeUri(act, folderUri)
        var overwrite = false
        // Reuse the first existing entry with the same name instead of creating a new one
        for (file in parentFolderFile?.listFiles() ?: emptyArray()) {
            // Because && binds tighter than ||, a file with the same name matches whatever the
            // mime type. A directory with the same name matches only when "directory" is
            // requested. For example, asking for "notes" as "text/plain" when only a folder
            // "notes" exists finds no match, so a new file is created.
            if (file.isFile && file.name == fileName || file.isDirectory && file.name == fileName && mimeType == "directory") {
                createdDocFile = file
                overwrite = true
                break
            }
        }
        if (createdDocFile == null) {
            createdDocFile = when (mimeType) {
                "directory" -> parentFolderFile?.createDirectory(fileName)
                else -> parentFolderFile?.createFile(mimeType, fileName)
            }
        }

        // The "overwrite" flag tells the caller whether an existing entry was returned rather than
        // a new one.
        if (createdDocFile != null) {
            result?.success(
                mapOf<String, Any>(
                    "uri" to createdDocFile.uri.toString(),
                    "overwrite" to overwrite
                )
            )
        } else {
            result?.error("error_create_file", "Could not create new document file", "")
        }
    }

    /**
     * Opening and closing a stream counts as existence. Any exception gives false, while a null
     * stream still counts as true.
     */
    private fun isDocumentExisted(context: Context, uri: Uri): Boolean {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.close()
            true
        }.getOrElse {
            false
        }
    }

    /**
     * Saves the name and type before launching, because onActivityResult reads them from these
     * fields. Without an activity, the error goes to the saved reply, so callers must set result
     * first.
     */
    private fun startOpenDocumentTree(currentFileName: String, currentMimeType: String, requestCode: Int) {
        this.fileName = currentFileName
        this.mimeType = currentMimeType

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        act?.startActivityForResult(intent, requestCode) ?: result?.error("no_activity", "no activity is attached", "")
    }

    /**
     * Returns true for both request codes so that other listeners skip them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode != DOC_PICKER_CREATE_FILE_REQUEST_CODE && requestCode != DOC_PICKER_SELECT_FOLDER_REQUEST_CODE) {
            return false
        }

        // Cancelling the picker, or getting no URI back, replies with null rather than an error.
        // The Dart side therefore sees null as a cancel.
        if (resultCode == Activity.RESULT_OK) {
            val uri = intent?.data
            if (uri != null) {
                when (requestCode) {
                    DOC_PICKER_CREATE_FILE_REQUEST_CODE -> {
                        handlePickFolderCreateFile(fileName, mimeType, uri, result)
                    }
                    else -> {
                        handlePickFolder(uri)
                    }
                }
            } else {
                result?.success(null)
            }
        } else {
            result?.success(null)
        }

        return true
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "docpicker")
        channel.setMethodCallHandler(this)
    }

    /**
     * The result listener is added on every attach, including reattach after a configuration
     * change.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        act = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        act = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        act = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        act = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Picker calls reply later from onActivityResult, and the other calls reply before returning.
     * Starting a new picker call replaces any reply still saved from an earlier one.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "selectFolder" -> {
                this.result = result
                // Passes the current fields back unchanged, because selectFolder only needs the
                // folder and not a name or type.
                startOpenDocumentTree(fileName, mimeType, DOC_PICKER_SELECT_FOLDER_REQUEST_CODE)
            }
            "createDocumentFile" -> {
                val fileName = call.argument<String>("file_name")
                val mimeType = call.argument<String>("mime_type")
                // An empty mime type is accepted here; only a null one is rejected.
                if (fileName.isNullOrEmpty() || mimeType == null) {
                    result.error("invalid_arguments", "file_name and mime_type arguments must not be null", "")
                    return
                }

                this.result = result
                startOpenDocumentTree(fileName, mimeType, DOC_PICKER_CREATE_FILE_REQUEST_CODE)
            }
            "existed" -> {
                val filePath = call.argument<String>("file")
                if (filePath.isNullOrEmpty()) {
                    result.error("invalid_arguments", "file arguments must not be null", "")
                    return
                }

                handleCheckExisted(filePath, result)
            }
            "getRealPath" -> {
                val docUri = call.argument<String>("uri")
                if (docUri.isNullOrEmpty()) {
                    result.error("invalid_arguments", "uri arguments must not be null", "")
                    return
                }

                handleGetDocRealPath(docUri, result)
            }
            "createFileWithDocumentFolder" -> {
                val fileName = call.argument<String>("file_name")
                val mimeType = call.argument<String>("mime_type")
                val folderUriString = call.argument<String>("parent_folder")

                if (fileName.isNullOrEmpty() || mimeType == null || folderUriString.isNullOrEmpty()) {
                    result.error(
                        "invalid_arguments",
                        "file_name, parent_folder and mime_type arguments must not be null",
                        ""
                    )
                    return
                }

                // The parent folder string is parsed and later read as a tree URI by
                // handlePickFolderCreateFile.
                val folderUri = Uri.parse(folderUriString)
                handlePickFolderCreateFile(fileName, mimeType, folderUri, result)
            }
            else -> result.notImplemented()
        }
    }
}
