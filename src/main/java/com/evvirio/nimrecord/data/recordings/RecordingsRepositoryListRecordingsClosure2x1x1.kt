/*
 * Runs RecordingsRepository.scanFolders with the held context as a no-argument suspend lambda.
 */
package com.evvirio.nimrecord.data.recordings

import android.content.Context

import com.evvirio.nimrecord.data.recordings.db.RecordingEntry

internal class RecordingsRepositoryListRecordingsClosure2x1x1(
    private val context: Context,
) : suspend () -> List<RecordingEntry> {

    override suspend fun invoke(): List<RecordingEntry> =
        RecordingsRepository.scanFolders(context)
}
