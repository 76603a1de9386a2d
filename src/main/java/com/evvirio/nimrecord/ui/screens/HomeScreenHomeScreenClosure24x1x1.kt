/*
 * Suspending callback that saves one library row in a chosen TranscriptFormat. It looks up the
 * row's title through libraryTitleOf, then passes that title, the display name, the format and
 * both label sets to saveLibraryRow.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context

import com.evvirio.nimrecord.data.transcripts.export.ExportLabels
import com.evvirio.nimrecord.data.transcripts.export.TranscriptFormat

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure24x1x1(
    private val context: Context,
    private val displayName: String,
    private val libraryTitleOf: (String) -> String,
    private val format: TranscriptFormat,
    private val librarySpeakerLabels: LibrarySpeakerLabels,
    private val libraryExportLabels: ExportLabels
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No page is passed here; the format fixed at construction goes in its place.
        saveLibraryRow(
            context,
            displayName,
            libraryTitleOf(displayName),
            format,
            librarySpeakerLabels,
            libraryExportLabels
        )
    }
}
