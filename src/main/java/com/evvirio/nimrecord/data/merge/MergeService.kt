package com.evvirio.nimrecord.data.merge

import android.content.Context
import android.net.Uri
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.RecordingCatalog
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.data.recordings.db.RecordingEntry
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Merges recordings of one caller into one file, in call order, and splits a merged file back into its
 * recordings. The parts are kept in `merge_parts` ([MergeManifest]) so that a merge can be undone; the
 * originals are deleted after a merge unless the user keeps them ([AppPreferences.isKeepOriginalsAfterMerge]).
 */
object MergeService {
    private const val TAG = "CV:Merge"
    private const val MERGED_MIME = "audio/mp4"

    sealed interface Outcome {
        data class Merged(val displayName: String) : Outcome
        data class UnMerged(val displayNames: List<String>) : Outcome
        data class Failed(val reason: String) : Outcome
    }

    private class MergeFailure(message: String) : Exception(message)

    /**
     * Merges [primary] and [others] into a new recording named after [primary] (its time bumped clear of
     * the names in use, [MergeNaming]). [onPartProgress] gets the 1-based number of the part being joined.
     */
    suspend fun merge(
        context: Context,
        primary: String,
        others: List<String>,
        onPartProgress: (Int) -> Unit,
        onPhase: (MergePhase) -> Unit,
    ): Outcome = attempt(context, "merge of $primary") { work ->
        val prefs = AppPreferences(context)
        val folder = prefs.recordingFolderUri ?: throw MergeFailure("no recording folder")
        val rows = RecordingCatalog.all(context).associateBy { it.displayName }
        val ordered = (listOf(primary) + others).distinct()
            .map { rows[it] ?: throw MergeFailure("'$it' is not in the catalog") }
            .sortedBy { RecordingsRepository.parseName(it.displayName).startedAtMillis ?: it.lastModified }
        if (ordered.size < 2) throw MergeFailure("nothing to merge with")

        onPhase(MergePhase.DOWNLOADING)
        val files = ordered.mapIndexed { i, row -> fetch(context, row, File(work, "$i.m4a")) }

        onPhase(MergePhase.MERGING)
        val output = File(work, "merged.m4a")
        val bounds = AudioConcat.concat(files, output, onPartProgress)
        val parts = RecordingDatabase.get(context).mergePartDao()
        val inputs = ordered.map { MergeManifest.Input(it.displayName, it.lastModified, parts.partsFor(it.displayName)) }
        val mergedName = freeName(context, folder, primary, rows.keys)
        val uri = store(context, folder, output, mergedName)
        parts.insertAll(MergeManifest.flatten(inputs, bounds).map { it.copy(mergedName = mergedName) })
        RecordingCatalog.recordLocal(context, mergedName, uri, output.length(), rows.getValue(primary).lastModified)
        RecordingCatalog.setDuration(context, mergedName, (bounds.sumOf { it.durationUs } + 500_000) / 1_000_000)
        if (!prefs.isKeepOriginalsAfterMerge) {
            for (row in ordered) {
                delete(context, row)
                parts.deleteFor(row.displayName)
            }
        }

        onPhase(MergePhase.DELETING_TEMP)
        work.deleteRecursively()
        onPhase(MergePhase.COMPLETED)
        AppLogger.i(TAG, "Merged ${ordered.size} recordings into '$mergedName'")
        Outcome.Merged(mergedName)
    }

    /**
     * Restores the recordings [mergedName] was made of (those still present are left as they are) and
     * deletes the merged recording. [onPartProgress] gets each part's 1-based position, before and after.
     */
    suspend fun unMerge(
        context: Context,
        mergedName: String,
        onPartProgress: (part: Int, done: Boolean) -> Unit,
    ): Outcome = attempt(context, "un-merge of $mergedName") { work ->
        val folder = AppPreferences(context).recordingFolderUri ?: throw MergeFailure("no recording folder")
        val parts = RecordingDatabase.get(context).mergePartDao()
        val manifest = parts.partsFor(mergedName).ifEmpty { throw MergeFailure("'$mergedName' is not a merged recording") }
        val row = RecordingCatalog.all(context).firstOrNull { it.displayName == mergedName }
            ?: throw MergeFailure("'$mergedName' is not in the catalog")
        val merged = fetch(context, row, File(work, "merged.m4a"))
        val present = RecordingsRepository.enumerateFolder(context, folder).map { it.displayName }.toSet()
        for (part in manifest) {
            onPartProgress(part.position, false)
            if (part.sourceDisplayName !in present) {
                val out = File(work, "${part.position}.m4a")
                AudioConcat.extract(merged, part.frameStart, part.frameCount, out)
                val uri = store(context, folder, out, part.sourceDisplayName)
                RecordingCatalog.recordLocal(context, part.sourceDisplayName, uri, out.length(), part.sourceLastModified)
                RecordingCatalog.setDuration(context, part.sourceDisplayName, (part.durationUs + 500_000) / 1_000_000)
            }
            onPartProgress(part.position, true)
        }
        delete(context, row)
        parts.deleteFor(mergedName)
        AppLogger.i(TAG, "Split '$mergedName' into ${manifest.size} recordings")
        Outcome.UnMerged(manifest.map { it.sourceDisplayName })
    }

    private suspend fun attempt(context: Context, what: String, block: suspend (File) -> Outcome): Outcome =
        withContext(Dispatchers.IO) {
            val work = File(context.cacheDir, "merge").apply { deleteRecursively(); mkdirs() }
            try {
                block(work)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                AppLogger.w(TAG, "The $what failed: ${e.message}")
                Outcome.Failed(e.message ?: e.toString())
            } finally {
                work.deleteRecursively()
            }
        }

    /** A local copy of [row]'s recording, from the device or from Drive. */
    private fun fetch(context: Context, row: RecordingEntry, target: File): File {
        val uri = Uri.parse(row.localUri ?: row.driveUri ?: throw MergeFailure("'${row.displayName}' has no copy"))
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("cannot read $uri")
        input.use { i -> target.outputStream().use { i.copyTo(it) } }
        return target
    }

    private fun store(context: Context, folder: Uri, file: File, displayName: String): Uri =
        when (val copied = SafHelper.copyFileToFolder(context, Uri.fromFile(file), folder, displayName, MERGED_MIME, file.length())) {
            is SafHelper.CopyResult.Copied -> copied.uri
            is SafHelper.CopyResult.AlreadyPresent -> copied.uri
            is SafHelper.CopyResult.Failed -> throw MergeFailure(copied.reason)
        }

    /** [primary]'s name as an M4A, bumped until neither the folder nor the catalog has it. */
    private fun freeName(context: Context, folder: Uri, primary: String, catalog: Set<String>): String {
        val taken = catalog + RecordingsRepository.enumerateFolder(context, folder).map { it.displayName }
        val stem = primary.substringBeforeLast('.')
        return generateSequence(1) { it + 1 }.map { "${MergeNaming.bumpedStem(stem, it)}.m4a" }.first { it !in taken }
    }

    private suspend fun delete(context: Context, row: RecordingEntry) {
        with(RecordingsRepository) { row.toItem() }?.let { RecordingsRepository.deleteRecording(context, it) }
            ?: RecordingCatalog.removeName(context, row.displayName)
    }
}
