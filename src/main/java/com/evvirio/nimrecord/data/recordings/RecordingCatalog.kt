package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.data.recordings.db.RecordingEntry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The recording catalog: one row per recording with its device and Drive copies, so the list need not
 * walk the folders each time. Backed by [RecordingDatabase].
 */
object RecordingCatalog {
    private val importLock = Mutex()

    private fun dao(context: Context) = RecordingDatabase.get(context).recordingDao()

    suspend fun all(context: Context): List<RecordingEntry> = dao(context).all()

    /** Fills an empty catalog from [scan] (the folders), once. */
    suspend fun importIfEmpty(context: Context, scan: suspend () -> List<RecordingEntry>) = importLock.withLock {
        val dao = dao(context)
        if (dao.count() == 0) dao.insertAll(scan())
    }

    /** Records the device copy of [displayName] at [uri]; its Drive copy and duration are kept. */
    suspend fun recordLocal(context: Context, displayName: String, uri: Uri, sizeBytes: Long, lastModified: Long) {
        val dao = dao(context)
        val row = dao.get(displayName) ?: RecordingEntry(displayName)
        dao.upsert(row.copy(localUri = uri.toString(), localSizeBytes = sizeBytes, lastModified = lastModified))
    }

    /** Records the Drive copy of [displayName] at [uri]; [localGone] forgets the device copy too. */
    suspend fun markDrive(
        context: Context,
        displayName: String,
        uri: Uri,
        sizeBytes: Long?,
        localGone: Boolean,
        lastModified: Long,
    ) {
        val dao = dao(context)
        val row = dao.get(displayName) ?: RecordingEntry(displayName)
        val kept = if (localGone) row.copy(localUri = null, localSizeBytes = null) else row
        dao.upsert(kept.copy(driveUri = uri.toString(), driveSizeBytes = sizeBytes, lastModified = lastModified))
    }

    suspend fun setDuration(context: Context, displayName: String, seconds: Long) {
        val dao = dao(context)
        dao.get(displayName)?.let { dao.upsert(it.copy(durationSeconds = seconds)) }
    }

    /** Forgets the copy at [uri]; a recording left with no copy leaves the catalog. */
    suspend fun removeCopyByUri(context: Context, uri: Uri) {
        val dao = dao(context)
        val key = uri.toString()
        for (row in dao.withCopy(key)) {
            val left = row.copy(
                localUri = row.localUri.takeUnless { it == key },
                localSizeBytes = row.localSizeBytes.takeUnless { row.localUri == key },
                driveUri = row.driveUri.takeUnless { it == key },
                driveSizeBytes = row.driveSizeBytes.takeUnless { row.driveUri == key },
            )
            if (left.localUri == null && left.driveUri == null) dao.delete(row.displayName) else dao.upsert(left)
        }
    }

    suspend fun removeName(context: Context, displayName: String) = dao(context).delete(displayName)
}
