package com.evvirio.nimrecord.transcription.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.transcription.HeavyWorkNotification
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves a model file in or out of the app:
 *
 * - [importModel] copies a user-picked file into the internal models directory.
 * - [backupModel] copies an installed model out to a SAF document the user chose.
 *
 * Runs in the foreground under [HeavyWorkNotification] and reports progress as a
 * percentage and failures as short error codes.
 */
class ModelTransferWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * The same notification is shown for both operations, and only its text depends on the op. An
     * unknown op gets the import text.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(
            applicationContext,
            if (inputData.getString(KEY_OP) == OP_BACKUP) {
                R.string.heavy_work_backing_up_model
            } else {
                R.string.heavy_work_importing_model
            },
        )

    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val model =
                ModelTransfer.catalogue().firstOrNull {
                    it.id == inputData.getString(KEY_MODEL_ID)
                }
            val uri = inputData.getString(KEY_URI)?.let(Uri::parse)
            // This failure carries no output data, so KEY_ERROR is absent for a caller reading it.
            if (model == null || uri == null) {
                AppLogger.e(
                    TAG,
                    "Transfer started without a known model or a uri " +
                        "(model=${inputData.getString(KEY_MODEL_ID)}); nothing to do",
                )
                // It returns before setForeground, so no notification is shown for a request that
                // cannot run.
                return@withContext Result.failure()
            }

            // Run as a foreground service; if the promotion is refused, log it and
            // carry on in the background.
            runCatching { setForeground(getForegroundInfo()) }.onFailure { error ->
                AppLogger.w(TAG, "Could not run the ${model.id} transfer in the foreground: ${error.message}")
            }

            // Each branch returns its own Result. An unknown op fails after the foreground
            // promotion has already happened.
            when (inputData.getString(KEY_OP)) {
                OP_IMPORT -> importModel(model, uri)
                OP_BACKUP -> backupModel(model, uri)
                else -> {
                    AppLogger.e(TAG, "Transfer of ${model.id} started with no known op")
                    Result.failure()
                }
            }
        }

    /** Copies a picked file into the internal models directory. */
    private suspend fun importModel(
        model: DownloadableModel,
        picked: Uri,
    ): Result {
        // This is elapsed time since boot, used only for the durations in log lines.
        val started = SystemClock.elapsedRealtime()
        try {
            // Serialise with other writers of the same model.
            val mutex = ModelWriters.forModel(model)
            // The lock is taken before the inner try, so that finally only unlocks a lock this run
            // holds.
            mutex.lock()
            try {
                val modelsDir = ModelRepository.modelsDir(applicationContext)
                val temp = ModelRepository.importFileFor(modelsDir, model)
                return try {
                    importUnderLock(modelsDir, temp, model, picked, started)
                } catch (error: CancellationException) {
                    // Drop the partial copy and log the stop before rethrowing.
                    val bytes = temp.length()
                    // The length is read just before this delete, because afterwards it is 0. The
                    // finally deletes again, which is harmless.
                    temp.delete()
                    log(OP_IMPORT, model, "stopped (${stopReasonName()})", bytes, started)
                    throw error
                } catch (error: SecurityException) {
                    // Losing the picked file's read permission mid-copy surfaces as
                    // SecurityException, not IOException.
                    fail(OP_IMPORT, model, ERROR_UNREADABLE, started, error)
                } catch (error: ModelTransfer.LongerThanExpectedException) {
                    // A picked file longer than the model is the wrong file.
                    fail(OP_IMPORT, model, ERROR_WRONG_FILE, started, error)
                } catch (error: IOException) {
                    fail(OP_IMPORT, model, ERROR_UNREADABLE, started, error)
                } catch (error: IllegalArgumentException) {
                    fail(OP_IMPORT, model, ERROR_UNREADABLE, started, error)
                } catch (error: UnsupportedOperationException) {
                    fail(OP_IMPORT, model, ERROR_UNREADABLE, started, error)
                } finally {
                    // Never leave a partial copy behind.
                    temp.delete()
                }
            } finally {
                mutex.unlock()
            }
        } finally {
            // Release the picked file's grant, unless this run was stopped for a rerun
            // that still needs it.
            if (shouldReleaseGrant(cancelledImports, model.id, isStopped)) {
                // This sits in the outermost finally so the grant is handled even if the wait for
                // the lock is stopped.
                releaseGrant(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    private fun importUnderLock(
        modelsDir: File,
        temp: File,
        model: DownloadableModel,
        picked: Uri,
        started: Long,
    ): Result {
        // The model may have been installed since the user tapped Import.
        if (ModelRepository.isInstalled(modelsDir, model)) {
            log(OP_IMPORT, model, "already installed", 0, started)
            // The import succeeds without copying, and the finally still deletes the temp file.
            return Result.success()
        }

        // Check the picked file's size before reading any of it.
        when (val check = ModelTransfer.checkSize(pickedSize(picked), model, ModelTransfer.catalogue())) {
            ModelTransfer.ImportCheck.SizeMatches -> Unit
            ModelTransfer.ImportCheck.WrongFile -> {
                return fail(OP_IMPORT, model, ERROR_WRONG_FILE, started)
            }

            is ModelTransfer.ImportCheck.OtherModel -> {
                return otherModelOrWrong(model, check.model, picked, started)
            }
        }

        // Start from an empty temp file.
        temp.delete()

        // Space is measured after the leftover temp is deleted, so its bytes count as free.
        if (!ModelDownloadPolicy.hasRoomFor(modelsDir.usableSpace, model.sizeBytes)) {
            return fail(OP_IMPORT, model, ERROR_NO_SPACE, started)
        }

        val result =
            openInput(picked).use { input ->
                temp.outputStream().use { output ->
                    ModelTransfer.copyAndHash(
                        input = input,
                        output = output,
                        expectedBytes = model.sizeBytes,
                        onProgress = { publish(model, it) },
                        isStopped = { isStopped },
                    )
                }
            }

        // A false result is reported as the wrong file, not as a write failure.
        if (!ModelRepository.finalizeImport(modelsDir, model)) {
            return fail(OP_IMPORT, model, ERROR_WRONG_FILE, started)
        }

        log(OP_IMPORT, model, "installed", result.bytes, started)
        return Result.success()
    }

    /**
     * Decides whether a file with another model's size really is that model or a
     * corrupt file, by comparing its hash with the other model's.
     */
    private fun otherModelOrWrong(
        target: DownloadableModel,
        other: DownloadableModel,
        picked: Uri,
        started: Long,
    ): Result {
        // The whole file is read only to hash it. A stop is checked during the read.
        val digest =
            openInput(picked).use { input ->
                ModelTransfer.hashOnly(input, isStopped = { isStopped })
            }
        if (digest != other.sha256) {
            return fail(OP_IMPORT, target, ERROR_WRONG_FILE, started)
        }
        log(OP_IMPORT, target, "failed other-model (is ${other.id})", 0, started)
        // The file is not copied. The output names the model it really is under KEY_OTHER_MODEL_ID
        // so the caller can act on it.
        return Result.failure(
            workDataOf(
                KEY_MODEL_ID to target.id,
                KEY_ERROR to ERROR_OTHER_MODEL,
                KEY_OTHER_MODEL_ID to other.id,
                KEY_FINISHED_AT to System.currentTimeMillis(),
            ),
        )
    }

    /** The picked file's declared size, or -1 when the provider does not say. */
    private fun pickedSize(picked: Uri): Long =
        applicationContext.contentResolver
            .query(picked, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                cursor.takeIf { it.moveToFirst() && !it.isNull(0) }?.getLong(0) ?: UNKNOWN_SIZE
            } ?: UNKNOWN_SIZE

    /**
     * A null stream becomes FileNotFoundException, an IOException, so the import reports it as
     * ERROR_UNREADABLE.
     */
    private fun openInput(uri: Uri): InputStream =
        applicationContext.contentResolver
            .openInputStream(uri)
            ?: throw FileNotFoundException("provider returned no stream")

    /** Copies an installed model out to the SAF location the user chose. */
    private fun backupModel(
        model: DownloadableModel,
        target: Uri,
    ): Result {
        val started = SystemClock.elapsedRealtime()
        val source = ModelRepository.pathFor(applicationContext, model)
        // Set once the whole model is in the document; only then is it kept.
        var written = false
        return try {
            // Returning inside the try still runs the finally, so the target document is deleted
            // and its grant handled even when no source exists.
            if (source == null) {
                return fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started)
            }

            // A null stream here ends up as ERROR_WRITE_FAILED through the IOException catch.
            val output =
                applicationContext.contentResolver.openOutputStream(target, "w")
                    ?: throw FileNotFoundException("provider returned no stream")
            val result =
                output.use { out ->
                    source.inputStream().use { input ->
                        ModelTransfer.copyAndHash(
                            input = input,
                            output = out,
                            expectedBytes = model.sizeBytes,
                            onProgress = { publish(model, it) },
                            isStopped = { isStopped },
                        )
                    }
                }

            // A copy that ends short, say 300 of 400 bytes, is a failure and leaves the partial
            // document for deletion.
            if (result.bytes != model.sizeBytes) {
                return fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started)
            }
            // This is set only after the byte count matches, so every early return above,
            // including the one inside the try, still deletes the document in the finally.
            written = true

            log(OP_BACKUP, model, "written", result.bytes, started)
            Result.success()
        } catch (error: CancellationException) {
            log(OP_BACKUP, model, "stopped (${stopReasonName()})", 0, started)
            throw error
        } catch (error: SecurityException) {
            // Permission loss surfaces as SecurityException, not IOException.
            fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started, error)
        } catch (error: IOException) {
            fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started, error)
        } catch (error: IllegalArgumentException) {
            fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started, error)
        } catch (error: UnsupportedOperationException) {
            fail(OP_BACKUP, model, ERROR_WRITE_FAILED, started, error)
        } finally {
            // Delete an incomplete document unless WorkManager will run this again.
            if (!written && !willRunAgain()) {
                runCatching {
                    DocumentsContract.deleteDocument(applicationContext.contentResolver, target)
                }
            }
            if (shouldReleaseGrant(cancelledBackups, model.id, isStopped)) {
                releaseGrant(target, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }
    }

    private fun publish(
        model: DownloadableModel,
        percent: Int,
    ) {
        // This is not awaited, so a progress update may arrive after later ones or after the run
        // ends.
        setProgressAsync(
            workDataOf(
                KEY_MODEL_ID to model.id,
                KEY_PERCENT to percent,
            ),
        )
    }

    /** Best-effort. */
    private fun releaseGrant(
        uri: Uri,
        flags: Int,
    ) {
        runCatching {
            applicationContext.contentResolver.releasePersistableUriPermission(uri, flags)
        }
    }

    /** Whether WorkManager runs this again after a stop: any stop but a cancellation. */
    private fun willRunAgain(): Boolean = isStopped && stopReason != WorkInfo.STOP_REASON_CANCELLED_BY_APP

    /**
     * Any stop other than an app cancel is logged by its numeric reason.
     */
    private fun stopReasonName(): String =
        if (stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP) "cancelled" else "reason $stopReason"

    private fun fail(
        op: String,
        model: DownloadableModel,
        error: String,
        started: Long,
        cause: Throwable? = null,
    ): Result {
        // Only the class name goes into the log line, not the exception message.
        val detail = if (cause != null) " (${cause.javaClass.simpleName})" else ""
        log(op, model, "failed $error$detail", 0, started)
        return Result.failure(
            workDataOf(
                KEY_MODEL_ID to model.id,
                KEY_ERROR to error,
                KEY_FINISHED_AT to System.currentTimeMillis(),
            ),
        )
    }

    private fun log(
        op: String,
        model: DownloadableModel,
        outcome: String,
        bytes: Long,
        started: Long,
    ) {
        // This uses the monotonic clock, so wall-clock changes do not skew the duration.
        // KEY_FINISHED_AT uses wall-clock time instead.
        val elapsed = SystemClock.elapsedRealtime() - started
        // The model id, never a path.
        AppLogger.i(TAG, "op=$op model=${model.id} $outcome bytes=$bytes ms=$elapsed")
    }

    companion object {
        private const val TAG = "CV:ModelTransfer"

        private const val KEY_OP = "op"
        private const val KEY_URI = "uri"
        const val KEY_MODEL_ID = "modelId"
        const val KEY_PERCENT = "percent"
        const val KEY_ERROR = "error"

        /** Stamped with `System.currentTimeMillis()` in the failure Results the worker returns. */
        const val KEY_FINISHED_AT = "finishedAt"

        /** Model ids whose transfer the user cancelled. */
        private val cancelledImports: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * There is a separate set per operation, so cancelling a backup never marks an import of
         * the same model.
         */
        private val cancelledBackups: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Consumes the cancellation mark for [modelId]. A run that was not stopped always
         * releases its grant; a stopped one only when the user cancelled it.
         */
        internal fun shouldReleaseGrant(
            cancelled: MutableSet<String>,
            modelId: String,
            isStopped: Boolean,
        ): Boolean {
            // The mark is removed before the || so it is consumed even when an unstopped run
            // already decides true. Left in place, it would make a later stopped rerun release a
            // grant it still needs. Not stopped gives true, stopped and marked gives true, and
            // stopped and unmarked gives false.
            val cancelledRequest = cancelled.remove(modelId)
            return !isStopped || cancelledRequest
        }

        private const val OP_IMPORT = "import"
        private const val OP_BACKUP = "backup"

        /** The provider reported no size. */
        private const val UNKNOWN_SIZE = -1L

        // Error codes carried under KEY_ERROR.
        const val ERROR_UNREADABLE = "unreadable"
        const val ERROR_WRONG_FILE = "wrong-file"
        const val ERROR_NO_SPACE = "insufficient-storage"
        const val ERROR_OTHER_MODEL = "other-model"
        const val KEY_OTHER_MODEL_ID = "otherModelId"
        const val ERROR_WRITE_FAILED = "write-failed"

        /**
         * Import and backup use separate names per model id, so one of each can run for the same
         * model at once.
         */
        fun importWorkName(model: DownloadableModel): String = "cv_model_import_${model.id}"

        fun backupWorkName(model: DownloadableModel): String = "cv_model_backup_${model.id}"

        fun enqueueImport(
            context: Context,
            model: DownloadableModel,
            source: Uri,
        ) {
            // This clears a mark left by an earlier cancel. A run stopped by REPLACE then reads as
            // a rerun, not a user cancel, and keeps its grant.
            cancelledImports.remove(model.id)
            val request =
                OneTimeWorkRequestBuilder<ModelTransferWorker>()
                    .setInputData(inputFor(model, OP_IMPORT, source))
                    .build()
            // REPLACE stops a running import of the same model and starts this one in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                importWorkName(model),
                ExistingWorkPolicy.REPLACE,
                request,
            )
            AppLogger.i(TAG, "Queued import of ${model.id}")
        }

        fun enqueueBackup(
            context: Context,
            model: DownloadableModel,
            target: Uri,
        ) {
            cancelledBackups.remove(model.id)
            val request =
                OneTimeWorkRequestBuilder<ModelTransferWorker>()
                    .setInputData(inputFor(model, OP_BACKUP, target))
                    .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                backupWorkName(model),
                ExistingWorkPolicy.REPLACE,
                request,
            )
            AppLogger.i(TAG, "Queued backup of ${model.id}")
        }

        fun cancelImport(
            context: Context,
            model: DownloadableModel,
        ) {
            // The mark must be set before the cancel, so the stopped run finds it in its finally
            // and releases the grant.
            cancelledImports += model.id
            WorkManager.getInstance(context).cancelUniqueWork(importWorkName(model))
        }

        fun cancelBackup(
            context: Context,
            model: DownloadableModel,
        ) {
            cancelledBackups += model.id
            WorkManager.getInstance(context).cancelUniqueWork(backupWorkName(model))
        }

        /**
         * The default is -1 when no progress has been published yet, and this returns null. A
         * published 0 returns 0.
         */
        fun percentOf(progress: Data): Int? {
            val percent = progress.getInt(KEY_PERCENT, -1)
            return percent.takeIf { it >= 0 }
        }

        private fun inputFor(
            model: DownloadableModel,
            op: String,
            uri: Uri,
        ): Data =
            workDataOf(
                KEY_MODEL_ID to model.id,
                KEY_OP to op,
                KEY_URI to uri.toString(),
            )
    }
}
