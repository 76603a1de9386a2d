package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.recordings.db.RecordingEntry
import com.evvirio.nimrecord.system.interop.MetadataSidecar
import com.evvirio.nimrecord.system.interop.TranscriptSidecar
import com.evvirio.nimrecord.system.storage.CloudCopyPolicy
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The recordings the app knows: the catalog ([RecordingCatalog]) filled from the recording and Drive
 * folders, turned into [RecordingItem]s with what their names and the phone tell about the call.
 *
 * Recording names carry the call in `_`-separated parts, in any order: the start (`yyyyMMdd_HHmmss`,
 * optionally `.SSS`, or `yyyyMMddHHmmss`), the direction (`in`/`incoming`, `out`/`outgoing`), the number
 * and the contact name. Honor's dialer names them `<contact>@<number>_<yyyyMMddHHmmss>`.
 */
object RecordingsRepository {
    private const val TAG = "CV:RecordingsRepo"

    /** One recording of the list. [uri] is the copy to play: the device copy when there is one. */
    data class RecordingItem(
        val displayName: String,
        val uri: Uri,
        val localUri: Uri?,
        val number: String?,
        val contactName: String?,
        val startedAtMillis: Long?,
        val lastModified: Long,
        val durationSeconds: Long?,
        val direction: RecordingDirection?,
    )

    /** What a recording's name says about its call. */
    data class ParsedName(
        val startedAtMillis: Long?,
        val number: String?,
        val contactName: String?,
        val direction: RecordingDirection?,
    )

    /** An audio file of a folder. */
    data class FolderFile(val displayName: String, val uri: Uri, val sizeBytes: Long, val lastModified: Long)

    private val HONOR_NAME = Regex("""^(.*)@([^@]*)_(\d{14})$""")
    private val DAY = Regex("""\d{8}""")
    private val TIME = Regex("""(\d{6})(?:\.(\d{3}))?""")
    private val COMPACT = Regex("""\d{14}""")
    private val PHONE = Regex("""^\+?[\d\s().-]+$""")
    private const val MIN_NUMBER_DIGITS = 3
    private val AUDIO_EXTENSIONS = setOf("m4a", "mp4", "aac", "wav", "mp3", "ogg", "opus", "flac", "amr", "3gp", "webm")

    suspend fun listRecordings(context: Context): List<RecordingItem> =
        withContext(Dispatchers.IO, RecordingsRepositoryListRecordingsClosure2(context))

    /** Deletes [item] with its copies and sidecars in both folders; true when anything was deleted. */
    suspend fun deleteRecording(context: Context, item: RecordingItem): Boolean =
        withContext(Dispatchers.IO, RecordingsRepositoryDeleteRecordingClosure2(context, item))

    suspend fun deleteRecordings(context: Context, items: List<RecordingItem>) =
        withContext(Dispatchers.IO, RecordingsRepositoryDeleteRecordingsClosure2(items, context))

    /** Deletes the one document [uri]; the catalog forgets it only once it is gone. */
    suspend fun deleteFile(context: Context, uri: Uri): Boolean =
        withContext(Dispatchers.IO, RecordingsRepositoryDeleteFileClosure2(context, uri))

    /** Catalog rows for every audio file of the recording folder and the Drive folder, joined by name. */
    fun scanFolders(context: Context): List<RecordingEntry> {
        val prefs = AppPreferences(context)
        val byName = LinkedHashMap<String, RecordingEntry>()
        prefs.recordingFolderUri?.let { folder ->
            for (f in enumerateFolder(context, folder)) {
                byName[f.displayName] = RecordingEntry(
                    f.displayName, localUri = f.uri.toString(), localSizeBytes = f.sizeBytes, lastModified = f.lastModified,
                )
            }
        }
        prefs.driveFolderUri?.let { folder ->
            for (f in enumerateFolder(context, folder)) {
                val row = byName[f.displayName] ?: RecordingEntry(f.displayName, lastModified = f.lastModified)
                byName[f.displayName] = row.copy(driveUri = f.uri.toString(), driveSizeBytes = f.sizeBytes)
            }
        }
        return byName.values.toList()
    }

    /** Deletes the files of the tree [folder] named [displayName] and its sidecars (transcript, call details); true when any went. */
    fun deleteWithSidecars(context: Context, folder: Uri, displayName: String): Boolean {
        val dir = DocumentFile.fromTreeUri(context, folder) ?: return false
        val names = setOf(displayName, TranscriptSidecar.sidecarNameFor(displayName), MetadataSidecar.sidecarNameFor(displayName))
        return dir.listFiles().filter { it.isFile && it.name in names }.count { it.delete() } > 0
    }

    /** The audio files directly in the tree [folder]; empty when it can't be read. */
    fun enumerateFolder(context: Context, folder: Uri): List<FolderFile> = try {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val files = ArrayList<FolderFile>()
        context.contentResolver.query(children, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1) ?: continue
                val mime = c.getString(4).orEmpty()
                val audio = mime.startsWith("audio/") || name.substringAfterLast('.', "").lowercase() in AUDIO_EXTENSIONS
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR || !audio || CloudCopyPolicy.isStagingName(name)) continue
                val uri = DocumentsContract.buildDocumentUriUsingTree(folder, c.getString(0))
                files += FolderFile(name, uri, if (c.isNull(2)) -1L else c.getLong(2), if (c.isNull(3)) 0L else c.getLong(3))
            }
        }
        files
    } catch (e: Exception) {
        AppLogger.w(TAG, "Could not list $folder: ${e.message}")
        emptyList()
    }

    /** The list item of a catalog row; null when the row has no copy left. */
    fun RecordingEntry.toItem(): RecordingItem? {
        val local = localUri?.let(Uri::parse)
        val uri = local ?: driveUri?.let(Uri::parse) ?: return null
        val parsed = parseName(displayName)
        return RecordingItem(
            displayName, uri, local, parsed.number, parsed.contactName, parsed.startedAtMillis,
            lastModified, durationSeconds, parsed.direction,
        )
    }

    /** What [name] tells about its call (see the class doc); nothing for imported audio. */
    fun parseName(name: String): ParsedName {
        if (ImportedRecording.isImported(name)) return ParsedName(null, null, null, null)
        val stem = name.substringBeforeLast('.')
        HONOR_NAME.find(stem)?.let { m ->
            return ParsedName(
                parseDate(m.groupValues[3], "yyyyMMddHHmmss"),
                m.groupValues[2].trim().ifEmpty { null },
                m.groupValues[1].trim().ifEmpty { null },
                null,
            )
        }
        val parts = stem.split('_')
        var startedAt: Long? = null
        var number: String? = null
        var direction: RecordingDirection? = null
        val rest = ArrayList<String>()
        var i = 0
        while (i < parts.size) {
            val part = parts[i]
            val next = parts.getOrNull(i + 1)
            val time = next?.let { TIME.matchEntire(it) }
            when {
                startedAt == null && DAY.matches(part) && time != null -> {
                    val millis = time.groupValues[2].ifEmpty { "000" }
                    startedAt = parseDate(part + time.groupValues[1] + millis, "yyyyMMddHHmmssSSS")
                    i++
                }
                startedAt == null && COMPACT.matches(part) -> startedAt = parseDate(part, "yyyyMMddHHmmss")
                direction == null && part.lowercase() in setOf("in", "incoming") -> direction = RecordingDirection.INCOMING
                direction == null && part.lowercase() in setOf("out", "outgoing") -> direction = RecordingDirection.OUTGOING
                number == null && looksLikePhoneNumber(part) -> number = part
                part.isNotBlank() -> rest += part
            }
            i++
        }
        return ParsedName(startedAt, number, rest.joinToString(" ").ifEmpty { null }, direction)
    }

    /** A carrier call recording whose name doesn't say which way the call went (e.g. Honor's). */
    fun isCarrierCallWithoutDirection(displayName: String): Boolean =
        parseName(displayName).let { it.startedAtMillis != null && it.direction == null && (it.number != null || it.contactName != null) }

    fun looksLikePhoneNumber(s: String): Boolean =
        PHONE.matches(s.trim()) && s.count { it.isDigit() } >= MIN_NUMBER_DIGITS

    /** The contact's name for [number] from the phone's contacts, or null. */
    fun lookupContactName(context: Context, number: String): String? = try {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
    } catch (e: Exception) {
        AppLogger.w(TAG, "Contact lookup failed: ${e.message}")
        null
    }

    private fun parseDate(text: String, pattern: String): Long? = try {
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text)?.time
    } catch (e: ParseException) {
        null
    }
}
