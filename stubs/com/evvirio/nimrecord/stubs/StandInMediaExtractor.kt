/*
 * STAND-IN for the phone's media extractor (the container parsers behind MediaExtractor and
 * MediaMetadataRetriever), which Robolectric only fakes with canned tracks. It reads the audio track of
 * the containers the app writes and imports, from the file's bytes: MP4/M4A (the moov box: codec, sample
 * rate, channels, duration, encoder delay from the edit list, the AudioSpecificConfig and the sample
 * table) and WAV (PCM, in 20 ms samples). Anything else is not a track it knows: null.
 */
package com.evvirio.nimrecord.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

object StandInMediaExtractor {

    /** One compressed (or PCM) sample of the track, where it lies in the file and when it plays. */
    data class Sample(val offset: Long, val size: Int, val timeUs: Long)

    /** The audio track of a file. [csd] is the codec's config (AAC's AudioSpecificConfig); null for PCM. */
    class Track(
        val mime: String,
        val sampleRate: Int,
        val channels: Int,
        val durationUs: Long,
        val encoderDelayFrames: Int,
        val csd: ByteArray?,
        val samples: List<Sample>,
    )

    /** The audio track of the file open in [channel], or null when it is not a container this reads. */
    fun read(channel: FileChannel): Track? {
        if (channel.size() < 12) return null
        val head = readAt(channel, 0, 12)
        val tag = String(head.array(), 0, 4, Charsets.ISO_8859_1)
        val type = String(head.array(), 4, 4, Charsets.ISO_8859_1)
        return when {
            tag == "RIFF" && String(head.array(), 8, 4, Charsets.ISO_8859_1) == "WAVE" -> readWav(channel)
            type == "ftyp" -> readMp4(channel)
            else -> null
        }
    }

    private fun readAt(channel: FileChannel, position: Long, size: Int): ByteBuffer {
        val buf = ByteBuffer.allocate(size)
        while (buf.hasRemaining()) if (channel.read(buf, position + buf.position()) < 0) break
        buf.flip()
        return buf
    }

    // ---- WAV ----

    private fun readWav(channel: FileChannel): Track? {
        var pos = 12L
        var channels = 0
        var rate = 0
        var blockAlign = 0
        var format = 0
        while (pos + 8 <= channel.size()) {
            val header = readAt(channel, pos, 8).order(ByteOrder.LITTLE_ENDIAN)
            val id = String(header.array(), 0, 4, Charsets.ISO_8859_1)
            val size = header.getInt(4).toLong() and 0xffffffffL
            if (id == "fmt ") {
                val fmt = readAt(channel, pos + 8, 16).order(ByteOrder.LITTLE_ENDIAN)
                format = fmt.getShort(0).toInt()
                channels = fmt.getShort(2).toInt()
                rate = fmt.getInt(4)
                blockAlign = fmt.getShort(12).toInt()
            } else if (id == "data") {
                if (format != 1 || rate <= 0 || blockAlign <= 0) return null
                val dataSize = minOf(size, channel.size() - pos - 8)
                val frames = dataSize / blockAlign
                val perSample = rate / 50
                val samples = (0 until frames step perSample.toLong()).map { f ->
                    Sample(pos + 8 + f * blockAlign, (minOf(perSample.toLong(), frames - f) * blockAlign).toInt(), f * 1_000_000 / rate)
                }
                return Track("audio/raw", rate, channels, frames * 1_000_000 / rate, 0, null, samples)
            }
            pos += 8 + size + (size and 1)
        }
        return null
    }

    // ---- MP4 ----

    private class Box(val type: String, val start: Long, val end: Long)

    private fun children(channel: FileChannel, from: Long, to: Long): List<Box> {
        val boxes = ArrayList<Box>()
        var pos = from
        while (pos + 8 <= to) {
            val header = readAt(channel, pos, 16)
            var size = header.getInt(0).toLong() and 0xffffffffL
            val type = String(header.array(), 4, 4, Charsets.ISO_8859_1)
            var headerSize = 8
            if (size == 1L) { size = header.getLong(8); headerSize = 16 }
            if (size == 0L) size = to - pos
            if (size < headerSize) break
            boxes += Box(type, pos + headerSize, pos + size)
            pos += size
        }
        return boxes
    }

    private fun List<Box>.find(type: String) = firstOrNull { it.type == type }

    private fun payload(channel: FileChannel, box: Box): ByteBuffer = readAt(channel, box.start, (box.end - box.start).toInt())

    private fun readMp4(channel: FileChannel): Track? {
        val moov = children(channel, 0, channel.size()).find("moov") ?: return null
        for (trak in children(channel, moov.start, moov.end).filter { it.type == "trak" }) {
            val trakKids = children(channel, trak.start, trak.end)
            val mdia = trakKids.find("mdia") ?: continue
            val mdiaKids = children(channel, mdia.start, mdia.end)
            val hdlr = mdiaKids.find("hdlr")?.let { payload(channel, it) } ?: continue
            if (String(hdlr.array(), 8, 4, Charsets.ISO_8859_1) != "soun") continue
            val mdhd = payload(channel, mdiaKids.find("mdhd") ?: continue)
            val v1 = mdhd.get(0).toInt() == 1
            val timescale = if (v1) mdhd.getInt(20) else mdhd.getInt(12)
            val minf = mdiaKids.find("minf") ?: continue
            val stbl = children(channel, minf.start, minf.end).find("stbl") ?: continue
            val tables = children(channel, stbl.start, stbl.end)
            val stsd = tables.find("stsd") ?: continue
            val entry = children(channel, stsd.start + 8, stsd.end).firstOrNull() ?: continue
            val audio = readAt(channel, entry.start, 28)
            val channels = audio.getShort(16).toInt()
            val rate = audio.getInt(24) ushr 16
            val esds = children(channel, entry.start + 28, entry.end).find("esds")
            val mime = when (entry.type) {
                "mp4a" -> "audio/mp4a-latm"
                "Opus" -> "audio/opus"
                "samr" -> "audio/3gpp"
                else -> "audio/${entry.type}"
            }
            val samples = sampleTable(channel, tables, timescale)
            val delay = trakKids.find("edts")?.let { edts ->
                children(channel, edts.start, edts.end).find("elst")?.let { elst ->
                    val p = payload(channel, elst)
                    if (p.getInt(4) == 0) 0L else if (p.get(0).toInt() == 1) p.getLong(16) else p.getInt(12).toLong()
                }
            } ?: 0L
            val ticks = samples.lastOrNull()?.let { it.timeUs * timescale / 1_000_000 } ?: 0L
            val durationTicks = if (v1) mdhd.getLong(24) else mdhd.getInt(16).toLong() and 0xffffffffL
            val durationUs = (if (durationTicks > 0) durationTicks else ticks) * 1_000_000 / timescale
            val csd = esds?.let { decoderConfig(payload(channel, it)) }
            return Track(mime, rate, channels, durationUs, (delay * rate / timescale).toInt(), csd, samples)
        }
        return null
    }

    /** Sample offsets, sizes and times from stts, stsz, stsc and stco/co64. */
    private fun sampleTable(channel: FileChannel, tables: List<Box>, timescale: Int): List<Sample> {
        val stsz = payload(channel, tables.find("stsz") ?: return emptyList())
        val fixed = stsz.getInt(4)
        val count = stsz.getInt(8)
        val sizes = IntArray(count) { if (fixed != 0) fixed else stsz.getInt(12 + 4 * it) }
        val stts = payload(channel, tables.find("stts") ?: return emptyList())
        val times = LongArray(count)
        var t = 0L
        var n = 0
        for (e in 0 until stts.getInt(4)) {
            val run = stts.getInt(8 + 8 * e)
            val delta = stts.getInt(12 + 8 * e)
            repeat(run) { if (n < count) { times[n++] = t; t += delta } }
        }
        val chunkOffsets = tables.find("stco")?.let { b -> payload(channel, b).let { p -> LongArray(p.getInt(4)) { p.getInt(8 + 4 * it).toLong() and 0xffffffffL } } }
            ?: tables.find("co64")?.let { b -> payload(channel, b).let { p -> LongArray(p.getInt(4)) { p.getLong(8 + 8 * it) } } }
            ?: return emptyList()
        val stsc = payload(channel, tables.find("stsc") ?: return emptyList())
        val runs = stsc.getInt(4)
        val samples = ArrayList<Sample>(count)
        var s = 0
        for (chunk in chunkOffsets.indices) {
            var perChunk = 0
            for (r in 0 until runs) if (stsc.getInt(8 + 12 * r) - 1 <= chunk) perChunk = stsc.getInt(12 + 12 * r)
            var offset = chunkOffsets[chunk]
            repeat(perChunk) {
                if (s < count) {
                    samples += Sample(offset, sizes[s], times[s] * 1_000_000 / timescale)
                    offset += sizes[s]
                    s++
                }
            }
        }
        return samples
    }

    /** The DecoderSpecificInfo (tag 5) inside an esds box's descriptors. */
    private fun decoderConfig(esds: ByteBuffer): ByteArray? {
        var i = 4
        while (i < esds.limit()) {
            val tag = esds.get(i++).toInt() and 0xff
            var len = 0
            do { val b = esds.get(i++).toInt() and 0xff; len = (len shl 7) or (b and 0x7f) } while (b and 0x80 != 0 && i < esds.limit())
            when (tag) {
                3 -> { i += 3; continue }
                4 -> { i += 13; continue }
                5 -> return ByteArray(len) { esds.get(i + it) }
                else -> i += len
            }
        }
        return null
    }
}
