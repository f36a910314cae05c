// Stand-in for SVGAPlayer's SVGAParser: downloads an .svga file and reads only its timing (fps,
// frames) from the 2.x protobuf or the 1.x zip format; anything else is reported as an error.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.zip.InflaterInputStream
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

class SVGAParser private constructor() {

    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    companion object {
        private val shared = SVGAParser()

        fun shareParser(): SVGAParser = shared
    }

    /** Nothing is cached on disk here, so there is nothing to set up. */
    fun init(context: Context) {}

    fun decodeFromURL(url: URL, callback: ParseCompletion?) {
        thread {
            val entity = try {
                parse(url.openStream().use { it.readBytes() })
            } catch (e: Exception) {
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (entity != null) callback?.onComplete(entity) else callback?.onError()
            }
        }
    }

    private fun parse(bytes: ByteArray): SVGAVideoEntity? {
        if (bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: return null
                    if (entry.name == "movie.spec") {
                        val movie = JSONObject(String(zip.readBytes())).getJSONObject("movie")
                        return SVGAVideoEntity(movie.optInt("fps"), movie.optInt("frames"))
                    }
                }
            }
        }
        // 2.x: a deflated MovieEntity whose field 2 is MovieParams {3: fps, 4: frames}
        val movie = InflaterInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        val params = protoFields(movie)[2] as? ByteArray ?: return null
        val fields = protoFields(params)
        return SVGAVideoEntity((fields[3] as? Long ?: 0L).toInt(), (fields[4] as? Long ?: 0L).toInt())
    }

    /** The top-level fields of a protobuf message: varints as Long, length-delimited as ByteArray. */
    private fun protoFields(data: ByteArray): Map<Int, Any> {
        val fields = mutableMapOf<Int, Any>()
        var pos = 0
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = data[pos++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }
        while (pos < data.size) {
            val key = varint().toInt()
            when (key and 7) {
                0 -> fields[key ushr 3] = varint()
                1 -> pos += 8
                2 -> {
                    val length = varint().toInt()
                    fields[key ushr 3] = data.copyOfRange(pos, pos + length)
                    pos += length
                }
                5 -> pos += 4
                else -> throw IllegalArgumentException("not a protobuf message")
            }
        }
        return fields
    }
}
