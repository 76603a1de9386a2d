package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ChannelMap
import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import com.evvirio.nimrecord.data.transcripts.export.ExportLabels
import com.evvirio.nimrecord.data.transcripts.export.TranscriptExport
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private const val TAG = "CV:LibraryExport"

/** Offers the [page] part of the row [displayName] (its transcript or its summary) as text to other apps. */
suspend fun shareLibraryRow(
    context: Context,
    page: LibraryRowActions.Page,
    displayName: String,
    title: String,
    speakers: LibrarySpeakerLabels,
    exportLabels: ExportLabels,
) {
    val row = withContext(Dispatchers.IO) {
        loadLibraryRow(context, displayName, title, speakers, page)
    }
    val send = Intent(Intent.ACTION_SEND).setType(TranscriptFormat.TEXT.mimeType)
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, TranscriptExport.render(row, TranscriptFormat.TEXT, exportLabels))
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Saves the row [displayName] (summary, note and transcript) as a [format] file in the recording folder. */
suspend fun saveLibraryRow(
    context: Context,
    displayName: String,
    title: String,
    format: TranscriptFormat,
    speakers: LibrarySpeakerLabels,
    exportLabels: ExportLabels,
) {
    val fileName = "${displayName.substringBeforeLast('.')}_export.${format.extension}"
    val saved = withContext(Dispatchers.IO) {
        try {
            val row = loadLibraryRow(context, displayName, title, speakers, page = null)
            val folder = AppPreferences(context).recordingFolderUri?.let { DocumentFile.fromTreeUri(context, it) }
            val doc = folder?.createFile(format.mimeType, fileName) ?: return@withContext false
            context.contentResolver.openOutputStream(doc.uri, "wt")?.use {
                it.write(TranscriptExport.render(row, format, exportLabels).toByteArray())
            } != null
        } catch (e: Exception) {
            AppLogger.w(TAG, "Could not save '$fileName': ${e.message}")
            false
        }
    }
    val message = if (saved) context.getString(R.string.library_saved, fileName) else context.getString(R.string.library_save_failed)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** The stored parts of the row [displayName]: those of [page], or the whole row (with its note) when null. */
private suspend fun loadLibraryRow(
    context: Context,
    displayName: String,
    title: String,
    speakers: LibrarySpeakerLabels,
    page: LibraryRowActions.Page?,
): TranscriptExport.Row {
    val db = TranscriptDatabase.get(context)
    val read = if (page != LibraryRowActions.Page.Summaries) db.transcriptDao().observe(displayName).first() else null
    val map = ChannelMap.fromKey(db.speakerTurnsDao().turnsFor(displayName)?.observedMap)
    val lines = read?.segments?.sortedBy { it.startMs }?.map { s ->
        TranscriptExport.Line(s.startMs, s.endMs, speakers.labelOf(s.speaker, map), s.text)
    }
    return TranscriptExport.Row(
        title = title,
        summary = if (page != LibraryRowActions.Page.Transcripts) db.summaryDao().summary(displayName)?.document else null,
        note = if (page == null) db.noteDao().note(displayName)?.text else null,
        lines = lines,
        language = read?.transcript?.language,
        model = read?.transcript?.modelId,
    )
}
