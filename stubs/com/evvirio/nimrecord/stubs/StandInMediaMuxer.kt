/*
 * STAND-IN for the phone's MediaMuxer (MPEG-4 output), which Robolectric fakes with random bytes. It
 * writes a real M4A file of one AAC track: the samples it is given in an mdat box, then a moov box with
 * their sample table (stts, stsc, stsz, stco) and the AudioSpecificConfig in an esds box, so that the
 * phone's extractor (and [StandInMediaExtractor]) read it back sample for sample.
 */
package com.evvirio.nimrecord.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile

class StandInMediaMuxer(file: File, private val sampleRate: Int, private val channels: Int, private val csd: ByteArray) {
    private val out = RandomAccessFile(file, "rw").apply { setLength(0) }
    private val sizes = ArrayList<Int>()
    private val times = ArrayList<Long>()
    private val mdatStart: Long

    init {
        out.write(box("ftyp") { writeBytes("M4A "); writeInt(0); writeBytes("M4A mp42isom") })
        mdatStart = out.filePointer
        out.writeInt(0)
        out.writeBytes("mdat")
    }

    /** Appends one AAC access unit that plays at [timeUs]. */
    fun writeSample(data: ByteArray, offset: Int, size: Int, timeUs: Long) {
        out.write(data, offset, size)
        sizes += size
        times += timeUs
    }

    /** Closes the mdat box and writes the moov box. */
    fun stop() {
        val end = out.filePointer
        out.seek(mdatStart)
        out.writeInt((end - mdatStart).toInt())
        out.seek(end)
        val deltas = times.indices.map { i ->
            if (i + 1 < times.size) ((times[i + 1] - times[i]) * sampleRate / 1_000_000).toInt() else FRAME
        }
        val ticks = deltas.sumOf { it.toLong() }
        val ms = ticks * 1000 / sampleRate
        val esds = descriptor(3, bytes {
            writeShort(0); writeByte(0)
            write(descriptor(4, bytes {
                writeByte(0x40); writeByte(0x15); writeByte(0); writeShort(0); writeInt(0); writeInt(0)
                write(descriptor(5, csd))
            }))
            write(descriptor(6, byteArrayOf(2)))
        })
        val stbl = box("stbl") {
            write(box("stsd") {
                writeInt(0); writeInt(1)
                write(box("mp4a") {
                    write(ByteArray(6)); writeShort(1); write(ByteArray(8))
                    writeShort(channels); writeShort(16); writeInt(0); writeInt(sampleRate shl 16)
                    write(box("esds") { writeInt(0); write(esds) })
                })
            })
            val runs = ArrayList<Pair<Int, Int>>()
            for (d in deltas) if (runs.isNotEmpty() && runs.last().second == d) runs[runs.size - 1] = runs.last().first + 1 to d else runs += 1 to d
            write(box("stts") { writeInt(0); writeInt(runs.size); runs.forEach { writeInt(it.first); writeInt(it.second) } })
            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(sizes.size); writeInt(1) })
            write(box("stsz") { writeInt(0); writeInt(0); writeInt(sizes.size); sizes.forEach { writeInt(it) } })
            write(box("stco") { writeInt(0); writeInt(1); writeInt((mdatStart + 8).toInt()) })
        }
        val moov = box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(ms.toInt())
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)); write(MATRIX); write(ByteArray(24)); writeInt(2)
            })
            write(box("trak") {
                write(box("tkhd") {
                    writeInt(7); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(ms.toInt())
                    write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0x0100); writeShort(0); write(MATRIX); writeInt(0); writeInt(0)
                })
                write(box("mdia") {
                    write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(sampleRate); writeInt(ticks.toInt()); writeShort(0x55c4); writeShort(0) })
                    write(box("hdlr") { writeInt(0); writeInt(0); writeBytes("soun"); write(ByteArray(12)); writeBytes("SoundHandler"); writeByte(0) })
                    write(box("minf") {
                        write(box("smhd") { writeInt(0); writeInt(0) })
                        write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                        write(stbl)
                    })
                })
            })
        }
        out.write(moov)
        out.close()
    }

    private fun bytes(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).block() }.toByteArray()

    private fun box(type: String, block: DataOutputStream.() -> Unit): ByteArray {
        val body = bytes(block)
        return bytes { writeInt(body.size + 8); writeBytes(type); write(body) }
    }

    private fun descriptor(tag: Int, body: ByteArray): ByteArray = bytes {
        writeByte(tag)
        writeByte(0x80 or (body.size shr 21 and 0x7f)); writeByte(0x80 or (body.size shr 14 and 0x7f))
        writeByte(0x80 or (body.size shr 7 and 0x7f)); writeByte(body.size and 0x7f)
        write(body)
    }

    private companion object {
        /** PCM frames per AAC access unit. */
        const val FRAME = 1024
        val MATRIX: ByteArray = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { writeInt(it) } }
        }.toByteArray()
    }
}
