/*
 * STAND-IN for the model host, the server the app downloads its transcription and summary model
 * files from, which this machine can't reach. It serves the files of one folder over HTTP/1.1 on
 * loopback: GET /<fileName> answers 200 with the whole file, or 206 with the bytes that a
 * `Range: bytes=a-[b]` header asks for (416 when they start past the end). The app finds it through
 * the `model_download_base_url` setting ([baseUrl]).
 * No real model weights can be had here, so [writeStandInModel] writes the plain stand-in model files
 * that the app's catalogue (TranscriptionModel, SummaryModel: sizes and SHA-256) describes: a header
 * line `NIMRECORD STAND-IN MODEL <fileName>` followed by pseudo-random bytes seeded from the name.
 */
package com.evvirio.nimrecord.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInModelHost(private val root: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8)

    /** The Range header of each request, in order ("" for a request without one). */
    val ranges: MutableList<String> = CopyOnWriteArrayList()

    /** When set, each response is cut off after this many body bytes, as a dropped connection does. */
    @Volatile
    var dropAfterBytes: Long? = null

    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                runCatching { exchange.close() }
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "standin-model-host").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        ranges += range ?: ""
        val file = File(root, exchange.requestURI.path.removePrefix("/"))
        if (exchange.requestMethod != "GET" || file.parentFile != root || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val size = file.length()
        val asked = range?.let { RANGE.matchEntire(it.trim()) }
        val start = asked?.groupValues?.get(1)?.toLong() ?: 0L
        val end = asked?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: (size - 1)
        if (start >= size || start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        val length = end - start + 1
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        if (asked != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        exchange.sendResponseHeaders(if (asked != null) 206 else 200, length)
        var left = minOf(length, dropAfterBytes ?: length)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(64 * 1024)
            val out = exchange.responseBody
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (read < 0) break
                out.write(buffer, 0, read)
                left -= read
            }
            out.flush()
        }
    }

    companion object {
        private val RANGE = Regex("""bytes=(\d+)-(\d*)""")

        /** Writes the stand-in model file [fileName] of [sizeBytes] into [dir]. */
        fun writeStandInModel(dir: File, fileName: String, sizeBytes: Long): File {
            val file = File(dir.apply { mkdirs() }, fileName)
            val random = Random(fileName.hashCode().toLong())
            file.outputStream().buffered().use { out ->
                val header = "NIMRECORD STAND-IN MODEL $fileName\n".toByteArray()
                out.write(header, 0, minOf(header.size.toLong(), sizeBytes).toInt())
                var left = sizeBytes - header.size
                val chunk = ByteArray(64 * 1024)
                while (left > 0) {
                    random.nextBytes(chunk)
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    out.write(chunk, 0, n)
                    left -= n
                }
            }
            return file
        }
    }
}
