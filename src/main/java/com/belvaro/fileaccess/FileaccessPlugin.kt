/*
 * Lets Dart code open, read, write, seek and close Android content URIs over a Flutter method
 * channel. An open call must come first. It gets a ParcelFileDescriptor through the attached
 * activity's content resolver and stores it with a FileOutputStream in a map keyed by the URI
 * string. Later calls look that URI up, and size, position, setPosition, read, write and writeAll
 * report an error result when it is missing. Detaching from the engine closes every stored stream
 * and descriptor. The activity lifecycle callbacks keep the activity reference current, and open
 * fails while none is attached.
 */
package com.belvaro.fileaccess

import android.app.Activity
import android.net.Uri
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Engine attachment wires the channel, MethodCallHandler dispatches each call, and ActivityAware
 * supplies the activity whose content resolver open uses.
 */
class FileaccessPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that handles the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the plugin is detached from the Flutter Engine
    private lateinit var channel: MethodChannel
    /**
     * Non-null only between an attach and the matching detach callback.
     */
    private var activity: Activity? = null

    // Open file streams, keyed by the URI they were opened with
    private val accessingFiles = HashMap<String, OutputStreamWrapper>()

    /**
     * The Dart side must use the same channel name for its calls to reach onMethodCall.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.belvaro.files/fileaccess")
        channel.setMethodCallHandler(this)
    }


    /**
     * Each branch reads named arguments before calling a handler, so a missing required argument
     * throws from the !! here, outside the handlers' try blocks.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "open" -> {
                // A null mode is passed on, and open falls back to "rw".
                open(call.getArg("uri")!!, call.getArg<String>("mode"), result)
            }
            "flush" -> {
                flush(call.getArg("uri")!!, result)
            }
            "position" -> {
                position(call.getArg("uri")!!, result)
            }
            "setPosition" -> {
                // Numbers are read as Number because the codec may decode a Dart int as Integer or
                // Long; toLong accepts either.
                setPosition(call.getArg("uri")!!,  call.getArg<Number>("position")!!.toLong(),  result)
            }
            "read" -> {
                read(call.getArg("uri")!!, call.getArg<Number>("size")!!.toInt(), result)
            }
            "size" -> {
                size(call.getArg("uri")!!, result)
            }
            "write" -> {
                // Offset and length pick a slice of the buffer, so only part of the array is
                // written.
                write(call.getArg("uri")!!, call.getArg("buffer")!!, call.getArg<Number>("offset")!!.toInt(), call.getArg<Number>("length")!!.toInt(), result)
            }
            "writeAll" -> {
                writeAll(call.getArg("uri")!!, call.getArg("buffer")!!, result)
            }
            "close" -> {
                close(call.getArg("uri")!!, result)
            }
            else -> {
                // Any method name not matched above gets Flutter's not-implemented result.
                result.notImplemented()
            }
        }
    }

    /**
     * The reified type lets T be inferred where the result is used; for example, passing it as a
     * String parameter makes T String. A missing argument gives null.
     */
    private inline fun <reified T> MethodCall.getArg(name: String): T? = this.argument<T>(name)



    /**
     * Mode defaults to "rw". Opening the same URI again closes and replaces its map entry.
     */
    private fun open(
        fileUri: String,
        mode: String?,
        result: Result,
    ) {
        // Returns the error result at once, because without an activity there is no content
        // resolver.
        val activity = activity ?: return result.error("open_fail", "No activity attached", "")

        try {
            // A null descriptor ends in the elvis error branch, and exceptions from the resolver
            // are reported by the catch block.
            activity.contentResolver.let { resolver ->
                resolver.openFileDescriptor(Uri.parse(fileUri), mode ?: "rw")?.let { fd ->
                    accessingFiles[fileUri]?.let { it.stream.close(); it.fd.close() }
                    // Both the stream and the ParcelFileDescriptor are kept so that close and
                    // engine detach can release each one.
                    accessingFiles[fileUri] = OutputStreamWrapper(FileOutputStream(fd.fileDescriptor), fd)
                    // The URI itself is returned as the handle that every later call passes back.
                    result.success(fileUri)
                } ?: result.error("open_fail", "Could not open file descriptor for $fileUri", "")
            }
        } catch (e: Throwable) {
            result.error("open_fail", e.message, "")
        }
    }

    /**
     * The stream is closed before its descriptor, and an unknown URI still returns success because
     * both calls are null-safe.
     */
    private fun close(fileUri: String, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            wrapper?.stream?.close()
            wrapper?.fd?.close()
            result.success(null)
        } catch (e: Throwable) {
            result.error("flush_fail", e.message, "")
        }
    }

    /**
     * Reports the file's byte length, which does not depend on the current position.
     */
    private fun size(fileUri: String, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {
                // Size, position and write go through the output stream's FileChannel, and read
                // through an input stream's channel on the same descriptor, so they share one file
                // position.
                val channel = wrapper.stream.channel
                val size = channel.size()
                result.success(size)
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }

    private fun position(fileUri: String, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {
                val channel = wrapper.stream.channel
                val position = channel.position()
                result.success(position)
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }

    /**
     * Moving past the end is allowed and leaves the size unchanged until a write happens there.
     */
    private fun setPosition(fileUri: String, position: Long, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {
                val channel = wrapper.stream.channel
                // FileChannel.position(Long) returns the channel, so the chained call sends back
                // the position now in effect, and a negative value throws into the catch.
                result.success(channel.position(position).position())
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }


    private fun read(fileUri: String, maxLength: Int, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {

                // Only the bytes read are returned. For example, maxLength 4096 with 100 bytes
                // left gives 100 bytes, and at the end of the file none.
                val buffer: ByteBuffer = ByteBuffer.allocate(maxLength)
                // Opens a fresh FileInputStream over the same descriptor; its channel reads from
                // the current position, moves it forward by count, and returns -1 at end of file.
                val count = FileInputStream(wrapper.fd.fileDescriptor).channel.read(buffer)
                // maxOf turns the end-of-file -1 into an empty array.
                val arr = buffer.array().copyOf(maxOf(count, 0))
                result.success(arr)
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }

    private fun write(fileUri: String, bytes: ByteArray, offset: Int, maxLength: Int, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {
                // Covers bytes[offset, offset + maxLength); for example, offset 2 and maxLength 3
                // write bytes 2, 3 and 4. Out-of-range values throw into the catch.
                val buffer: ByteBuffer = ByteBuffer.wrap(bytes, offset, maxLength)
                // A single channel write at the current position; the number of bytes actually
                // written is returned.
                val length: Int = wrapper.stream.channel.write(buffer)
                result.success(length)
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }

    private fun writeAll(fileUri: String, bytes: ByteArray, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            if (wrapper != null) {
                val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
                // The whole array is given to one channel write, and its byte count is returned.
                val length: Int = wrapper.stream.channel.write(buffer)
                result.success(length)
            } else result.error("read_fail", "File Stream not exist", "")
        } catch (e: Throwable) {
            result.error("read_fail", e.message, "")
        }
    }

    private fun flush(fileUri: String, result: Result) {
        try {
            val wrapper = accessingFiles[fileUri]
            // An unknown URI does nothing and still reports success.
            wrapper?.stream?.flush()

            result.success(null)
        } catch (e: Throwable) {
            result.error("flush_fail", e.message, "")
        }
    }

    /**
     * The handler is removed first, then each entry is closed stream before descriptor; an
     * exception from one close ends the loop.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        for (e in accessingFiles) {
            e.value.stream.close()
            e.value.fd.close()
        }
        accessingFiles.clear()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The same activity reference is cleared on either detach and set again on reattach.
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
