package com.evvirio.nimrecord.data.recordings

import android.content.Context
import android.net.Uri
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repairs Drive references [RecordingCatalog] still holds that point at the previous Drive folder.
 *
 * After a folder switch, a row whose remembered copy lives under the old folder is no longer
 * playable and no longer browsable, yet the catalog keeps offering it. We re-resolve each such
 * reference against the folder we target now: a copy that is still there is re-pointed at its new
 * document Uri, one that is gone is forgotten.
 */
object DriveCatalogRepair {
    private const val TAG = "CV:DriveRepair"

    /**
     * Re-points or forgets every catalogued Drive copy that lives in a folder other than the one
     * the app targets now. Cheap on the steady path -- it reads the catalog and compares strings,
     * touching Drive only when a reference is actually stale. Returns how many entries changed.
     */
    suspend fun reconcile(context: Context): Int = withContext(Dispatchers.IO) {
        try {
            // With no folder chosen there is nothing to compare against, so nothing counts as
            // stale.
            val folder = AppPreferences(context).driveFolderUri ?: return@withContext 0
            val target = folder.toString()
            val stale = RecordingCatalog.all(context)
                .mapNotNull { entry -> entry.driveUri?.let { entry to it } }
                .filter { (_, uri) -> isStaleReference(uri, target) }
            if (stale.isEmpty()) return@withContext 0

            // One walk of the current folder resolves every stale reference, instead of a Drive
            // round trip per entry.
            val present = RecordingsRepository.enumerateFolder(context, folder)
                .associateBy { it.displayName }

            var repaired = 0
            var dropped = 0
            for ((entry, staleUri) in stale) {
                // Matched by display name alone; if two files in the folder share a name,
                // associateBy keeps the last one enumerated.
                val match = present[entry.displayName]
                if (match != null) {
                    RecordingCatalog.markDrive(
                        context,
                        entry.displayName,
                        match.uri,
                        match.sizeBytes.takeIf { it > 0L },
                        false,
                        entry.lastModified,
                    )
                    repaired++
                } else {
                    // Removal goes by the old Uri, the only handle on a copy that is no longer in
                    // the folder.
                    RecordingCatalog.removeCopyByUri(context, Uri.parse(staleUri))
                    dropped++
                }
            }
            AppLogger.i(TAG, "Drive references repaired: $repaired re-pointed, $dropped forgotten")
            repaired + dropped
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not repair Drive references: ${t.message}")
            0
        }
    }

    /**
     * True when [documentUri] does not sit under the folder [folderUri] points at. Both are
     * SAF URIs, so the folder is compared by its tree id together with the authority: two different
     * tree/authority pairs can share a tree id string, and that must not read as "same folder".
     *
     * Anything that is not a SAF Uri is left alone rather than guessed at.
     */
    internal fun isStaleReference(documentUri: String, folderUri: String): Boolean {
        val documentTree = treeIdOf(documentUri) ?: return false
        // A folder Uri without a tree component gives nothing to compare against -- leave it alone.
        val currentTree = treeIdOf(folderUri) ?: return false
        return authorityOf(documentUri) != authorityOf(folderUri) || documentTree != currentTree
    }

    /** The SAF tree id in [uri], or null when it has none (a plain document Uri counts). */
    private fun treeIdOf(uri: String): String? {
        val marker = "/tree/"
        val start = uri.indexOf(marker)
        if (start < 0) return null
        return uri.substring(start + marker.length).substringBefore('/').ifEmpty { null }
    }

    /** The authority part of [uri], or null when it has none worth comparing. */
    private fun authorityOf(uri: String): String? {
        val start = uri.indexOf("://")
        if (start < 0) return null
        return uri.substring(start + 3).substringBefore('/').ifEmpty { null }
    }
}
