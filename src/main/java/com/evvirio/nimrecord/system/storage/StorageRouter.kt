package com.evvirio.nimrecord.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.data.SyncScheduleMode
import com.evvirio.nimrecord.utils.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Decides what to do with a newly created recording or sidecar file. When the user's storage target
 * is [StorageTarget.LOCAL] this is a no-op. For any other target it enqueues a
 * [RecordingCopyWorker] that copies the file to the configured Drive folder.
 *
 * When the target is [StorageTarget.DRIVE] the worker is asked to delete the local copy after
 * copying.
 */
object StorageRouter {

    private const val TAG = "CV:StorageRouter"

    /**
     * Routes a single file. [displayName] is the name used at the destination. [localUri] is the
     * URI of the source file in the local recording folder.
     *
     * If the user's sync schedule is not [SyncScheduleMode.IMMEDIATE] the upload is deferred:
     * we ensure the periodic sweeper is running and return without enqueuing a per-file job.
     */
    fun route(context: Context, localUri: Uri, displayName: String, mimeType: String) {
        // Imported recordings stay on-device — never copy them to cloud storage,
        // regardless of the configured storage target.
        if (!CloudCopyPolicy.mayGoToCloud(displayName)) {
            AppLogger.i(TAG, "'$displayName' was imported; leaving it on the device.")
            return
        }
        val prefs = AppPreferences(context)
        val target = prefs.storageTarget
        if (target == StorageTarget.LOCAL) return
        // LOCAL has already returned above, so this warning only fires for a cloud target with no
        // folder chosen.
        val destFolder = prefs.driveFolderUri ?: run {
            AppLogger.w(TAG, "Storage target is $target but no Drive folder is configured; keeping local copy only.")
            return
        }
        // In deferred mode no per-file job is queued, and the periodic sweep is relied on to pick
        // the file up later.
        if (prefs.syncScheduleMode != SyncScheduleMode.IMMEDIATE) {
            SyncScheduler.apply(context)
            AppLogger.i(TAG, "Sync schedule is ${prefs.syncScheduleMode}; deferring copy of '$displayName' to the periodic sweep.")
            return
        }
        // These input keys must match the ones RecordingCopyWorker reads. deleteLocalAfter is true
        // only for DRIVE, so other non-local targets keep the local file.
        val request = OneTimeWorkRequest.Builder(RecordingCopyWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString("srcUri", localUri.toString())
                    .putString("destFolderUri", destFolder.toString())
                    .putString("displayName", displayName)
                    .putString("mimeType", mimeType)
                    .putBoolean("deleteLocalAfter", target == StorageTarget.DRIVE)
                    .build()
            )
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        // A plain enqueue does not deduplicate, so routing the same file twice queues two copy
        // jobs. Jobs wait for any connected network, and retries back off linearly from 30 s (30,
        // 60, 90 s and so on).
        WorkManager.getInstance(context).enqueue(request)
        AppLogger.i(TAG, "Enqueued copy-to-Drive for '$displayName' (target=$target)")
    }

    /**
     * Routes a sidecar file that lives next to [recordingName] in the local recording folder.
     * Looks up [sidecarName] in the recording folder to resolve its URI, and enqueues a copy to
     * Drive under the same retry/constraint rules as [route].
     *
     * Best-effort: if the sidecar isn't found, the schedule is not immediate, or the target is
     * LOCAL/no-folder, this is a no-op.
     */
    fun routeSidecar(context: Context, recordingName: String, sidecarName: String, mimeType: String) {
        // The check is keyed on the recording's name, not the sidecar's, so sidecars of imported
        // recordings also stay on the device.
        if (!CloudCopyPolicy.mayGoToCloud(recordingName)) return
        val prefs = AppPreferences(context)
        val target = prefs.storageTarget
        if (target == StorageTarget.LOCAL) return
        // Deferred schedules return here silently, without calling SyncScheduler or logging.
        if (prefs.syncScheduleMode != SyncScheduleMode.IMMEDIATE) return
        val destFolder = prefs.driveFolderUri ?: return
        // The recording folder is needed only to resolve the sidecar's name to a URI.
        val recordingFolder = prefs.recordingFolderUri ?: run {
            AppLogger.w(TAG, "No recording folder; cannot find sidecar '$sidecarName' to copy to Drive.")
            return
        }
        // Find the sidecar URI in the recording folder
        val sidecarUri: Uri? = runCatching {
            // Any exception from the tree lookup becomes null, so an unreadable or revoked folder
            // is reported as "not found".
            val tree = DocumentFile.fromTreeUri(context, recordingFolder)
            tree?.findFile(sidecarName)?.uri
        }.getOrNull()
        if (sidecarUri == null) {
            AppLogger.w(TAG, "Sidecar '$sidecarName' not found in the recording folder; nothing to copy.")
            return
        }
        // This is the same request shape as route, except for the isSidecar flag and the resolved
        // sidecar URI.
        val request = OneTimeWorkRequest.Builder(RecordingCopyWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString("srcUri", sidecarUri.toString())
                    .putString("destFolderUri", destFolder.toString())
                    .putString("displayName", sidecarName)
                    .putString("mimeType", mimeType)
                    .putBoolean("deleteLocalAfter", target == StorageTarget.DRIVE)
                    .putBoolean("isSidecar", true)
                    .build()
            )
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueue(request)
        AppLogger.i(TAG, "Enqueued sidecar copy-to-Drive for '$sidecarName' (target=$target)")
    }
}
