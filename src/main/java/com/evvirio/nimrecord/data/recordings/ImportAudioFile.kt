package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.utils.AppLogger

private const val IMPORT_TAG = "CV:AudioImport"

/**
 * Imports [source] as a local recording: copied into the recording folder under a derived
 * name, given its own catalog row and, when it can be read, a duration.
 */
internal suspend fun importAudioFile(
    context: Context,
    source: Uri,
    importedAtMillis: Long,
    kind: ImportedRecording.Kind,
): AudioImport.Outcome {
    val meta = AudioImport.readMetadata(context, source)
    val folder = AppPreferences(context).recordingFolderUri
        ?.takeIf { SafHelper.isFolderValid(context, it) }
    val plan = AudioImport.planFor(meta.displayName, meta.mimeType, meta.sizeBytes, folder != null)
    val acceptedPlan = when (plan) {
        is AudioImport.Plan.Refuse -> return AudioImport.refuse(
            plan.reason,
            "'${meta.displayName}' (${meta.mimeType}, ${meta.sizeBytes} bytes)",
        )
        is AudioImport.Plan.Accept -> plan
    }
    val storedAs = acceptedPlan.storedAs
    // Assert the folder rather than branch on it.
    val saved = requireNotNull(folder)
    val displayName =
        ImportedRecording.nameFor(importedAtMillis, meta.displayName, storedAs.extension, kind)

    // Copy in, mapped exhaustively onto the importer's reasons.
    val copied = SafHelper.copyFileToFolder(
        context,
        source,
        saved,
        displayName,
        storedAs.mimeType,
        meta.sizeBytes,
    )
    val copyUri = when (copied) {
        is SafHelper.CopyResult.Copied -> copied.uri
        is SafHelper.CopyResult.AlreadyPresent -> copied.uri
        is SafHelper.CopyResult.Failed ->
            return AudioImport.refuse(AudioImport.Reason.COPY_FAILED, copied.reason)
    }

    // A file that cannot be decoded must not become a local recording.
    if (!AudioImport.decodes(context, copyUri)) {
        // Removes the copied file so a refused import leaves nothing in the folder.
        SafHelper.deleteDocument(
            DocumentFile.fromSingleUri(context, copyUri),
            "the import '$displayName' this device cannot decode",
        )
        return AudioImport.refuse(
            AudioImport.Reason.UNDECODABLE,
            "'$displayName' could not be decoded on this device",
        )
    }

    // A negative size reading is stored as 0.
    val size = SafHelper.fileSize(context, copyUri).coerceAtLeast(0L)
    RecordingCatalog.recordLocal(context, displayName, copyUri, size, importedAtMillis)
    // A duration read that throws counts as 0, not as a failed import.
    val durationMs = runCatching { AudioDecoder.durationMs(context, copyUri) }.getOrDefault(0L)
    // Rounds to the nearest second, so 1499 ms gives 1 s and 1500 ms gives 2 s. A zero or failed
    // read leaves the duration unset.
    val durationSec = if (durationMs > 0L) (durationMs + 500L) / 1000L else null
    durationSec?.let { RecordingCatalog.setDuration(context, displayName, it) }
    AppLogger.i(IMPORT_TAG, "Imported '$displayName' ($size bytes, ${durationSec ?: "unknown"}s)")
    return AudioImport.Outcome.Imported(displayName, durationMs)
}
