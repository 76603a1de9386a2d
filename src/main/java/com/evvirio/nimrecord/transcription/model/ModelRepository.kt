package com.evvirio.nimrecord.transcription.model

import android.content.Context
import java.io.File

/**
 * Where model files live: the app's internal models directory, holding each installed model under
 * its file name, an interrupted download as `<fileName>.part` and a running import as
 * `<fileName>.import`.
 */
object ModelRepository {
    private const val DIR = "models"
    private const val PARTIAL_SUFFIX = ".part"
    private const val IMPORT_SUFFIX = ".import"

    /** The internal models directory, created when missing. */
    fun modelsDir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    /** Whether [model]'s file is in [modelsDir] at its full size (its hash was checked when it was installed). */
    fun isInstalled(modelsDir: File, model: DownloadableModel): Boolean =
        File(modelsDir, model.fileName).length() == model.sizeBytes

    fun isInstalled(context: Context, model: DownloadableModel): Boolean = isInstalled(modelsDir(context), model)

    /** The installed model's file, or null when it isn't installed. */
    fun pathFor(context: Context, model: DownloadableModel): File? =
        File(modelsDir(context), model.fileName).takeIf { isInstalled(modelsDir(context), model) }

    /** Bytes kept from an interrupted download; the next download resumes after them. */
    fun partialBytes(context: Context, model: DownloadableModel): Long = partialFileFor(modelsDir(context), model).length()

    internal fun partialFileFor(modelsDir: File, model: DownloadableModel): File = File(modelsDir, model.fileName + PARTIAL_SUFFIX)

    /** The temp file an import copies into before [finalizeImport]. */
    fun importFileFor(modelsDir: File, model: DownloadableModel): File = File(modelsDir, model.fileName + IMPORT_SUFFIX)

    /** Installs the imported copy; false when it is not [model] (size or hash differ). */
    fun finalizeImport(modelsDir: File, model: DownloadableModel): Boolean =
        install(importFileFor(modelsDir, model), modelsDir, model)

    /** Moves [source] into place as [model] once its size and SHA-256 are the catalogue's. */
    internal fun install(source: File, modelsDir: File, model: DownloadableModel): Boolean {
        val verified = source.length() == model.sizeBytes &&
            source.inputStream().use { ModelTransfer.hashOnly(it, isStopped = { false }) } == model.sha256
        return verified && source.renameTo(File(modelsDir, model.fileName))
    }

    /** Deletes [model]'s installed file and any partial download of it. */
    fun delete(context: Context, model: DownloadableModel) {
        val dir = modelsDir(context)
        File(dir, model.fileName).delete()
        partialFileFor(dir, model).delete()
    }
}
