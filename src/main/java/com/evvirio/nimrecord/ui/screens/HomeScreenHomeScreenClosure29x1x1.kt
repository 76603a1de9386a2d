/*
 * Suspending callback that shares one library row from the Summaries page. It looks up the row's
 * title through libraryTitleOf, then hands that title, the display name and both label sets to
 * shareLibraryRow.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context

import com.evvirio.nimrecord.data.transcripts.LibraryRowActions
import com.evvirio.nimrecord.data.transcripts.export.ExportLabels

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure29x1x1(
    private val context: Context,
    private val displayName: String,
    private val libraryTitleOf: (String) -> String,
    private val librarySpeakerLabels: LibrarySpeakerLabels,
    private val libraryExportLabels: ExportLabels
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The title is looked up each time the callback runs, not when it is built.
        shareLibraryRow(
            context,
            LibraryRowActions.Page.Summaries,
            displayName,
            libraryTitleOf(displayName),
            librarySpeakerLabels,
            libraryExportLabels
        )
    }
}
