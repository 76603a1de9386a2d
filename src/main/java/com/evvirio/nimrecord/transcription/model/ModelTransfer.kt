package com.evvirio.nimrecord.transcription.model

import com.evvirio.nimrecord.summary.SummaryModel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/** The catalogue of models and the copy/hash steps that downloads, imports and backups share. */
object ModelTransfer {
    private const val BUFFER_BYTES = 64 * 1024

    /** Every model the app can download, import or back up. */
    fun catalogue(): List<DownloadableModel> = TranscriptionModel.entries + SummaryModel.entries

    /** The input held more bytes than the model file has. */
    class LongerThanExpectedException(expectedBytes: Long) : IOException("input is longer than $expectedBytes bytes")

    /** What a picked file's size says about it. */
    sealed interface ImportCheck {
        data object SizeMatches : ImportCheck

        data object WrongFile : ImportCheck

        /** The size is [model]'s: only its hash can tell whether the file is that model. */
        data class OtherModel(val model: DownloadableModel) : ImportCheck
    }

    /** Checks a picked file's [size] against [model]; -1 (the provider gave none) passes and the copy checks it. */
    fun checkSize(
        size: Long,
        model: DownloadableModel,
        catalogue: List<DownloadableModel>,
    ): ImportCheck = when {
        size == -1L || size == model.sizeBytes -> ImportCheck.SizeMatches
        else -> catalogue.firstOrNull { it.sizeBytes == size }?.let { ImportCheck.OtherModel(it) } ?: ImportCheck.WrongFile
    }

    /** What [copyAndHash] copied: the byte count and the lower-case hex SHA-256. */
    data class Copied(val bytes: Long, val sha256: String)

    /**
     * Copies [input] to [output] while hashing it, reporting each new whole percent of [expectedBytes].
     * Throws [LongerThanExpectedException] past [expectedBytes] and [CancellationException] once [isStopped].
     */
    fun copyAndHash(
        input: InputStream,
        output: OutputStream,
        expectedBytes: Long,
        onProgress: (Int) -> Unit,
        isStopped: () -> Boolean,
    ): Copied {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_BYTES)
        var bytes = 0L
        var percent = -1
        while (true) {
            if (isStopped()) throw CancellationException("stopped after $bytes bytes")
            val read = input.read(buffer)
            if (read < 0) break
            if (bytes + read > expectedBytes) throw LongerThanExpectedException(expectedBytes)
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            bytes += read
            val now = (bytes * 100 / expectedBytes).toInt()
            if (now != percent) {
                percent = now
                onProgress(now)
            }
        }
        return Copied(bytes, digest.digest().toHex())
    }

    /** The lower-case hex SHA-256 of all of [input]. */
    fun hashOnly(
        input: InputStream,
        isStopped: () -> Boolean,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            if (isStopped()) throw CancellationException("stopped")
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
