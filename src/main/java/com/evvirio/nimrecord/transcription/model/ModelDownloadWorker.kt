package com.evvirio.nimrecord.transcription.model

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads a model file from the model host ([AppPreferences.modelDownloadBaseUrl] + file name)
 * into the internal models directory. An interrupted download stays as a partial file that the next
 * run resumes with an HTTP Range request; the whole file must have the catalogue's SHA-256 before it
 * is installed. Failures carry a short code under [KEY_ERROR] and their time under [KEY_FINISHED_AT].
 */
class ModelDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val model =
                ModelTransfer.catalogue().firstOrNull { it.id == inputData.getString(KEY_MODEL_ID) }
                    ?: return@withContext Result.failure()
            // Serialise with an import of the same model.
            ModelWriters.forModel(model).withLock { download(model) }
        }

    private fun download(model: DownloadableModel): Result {
        val modelsDir = ModelRepository.modelsDir(applicationContext)
        if (ModelRepository.isInstalled(modelsDir, model)) return Result.success()
        val partial = ModelRepository.partialFileFor(modelsDir, model)
        if (partial.length() > model.sizeBytes) partial.delete()
        if (!ModelDownloadPolicy.hasRoomFor(modelsDir.usableSpace, model.sizeBytes - partial.length())) {
            return fail(model, ERROR_NO_SPACE)
        }
        try {
            fetch(model, partial)
        } catch (error: ModelTransfer.LongerThanExpectedException) {
            partial.delete()
            return fail(model, ERROR_VERIFICATION, error)
        } catch (error: IOException) {
            // The bytes so far stay for the next run to resume.
            return fail(model, ERROR_DOWNLOAD, error)
        }
        if (!ModelRepository.install(partial, modelsDir, model)) {
            partial.delete()
            return fail(model, ERROR_VERIFICATION)
        }
        AppLogger.i(TAG, "Installed ${model.id} (${model.sizeBytes} bytes)")
        return Result.success()
    }

    /** Appends what [partial] lacks of [model]'s file, asking the host only for those bytes. */
    private fun fetch(
        model: DownloadableModel,
        partial: File,
    ) {
        val offset = partial.length()
        if (offset == model.sizeBytes) return
        val base = AppPreferences(applicationContext).modelDownloadBaseUrl.trimEnd('/')
        val connection = URL("$base/${model.fileName}").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            val start =
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_PARTIAL -> offset
                    // The host sent the whole file: start over.
                    HttpURLConnection.HTTP_OK -> 0L
                    else -> throw IOException("HTTP ${connection.responseCode}")
                }
            val remaining = model.sizeBytes - start
            connection.inputStream.use { input ->
                FileOutputStream(partial, start > 0).use { output ->
                    ModelTransfer.copyAndHash(
                        input = input,
                        output = output,
                        expectedBytes = remaining,
                        onProgress = { publish(model, ((start + it * remaining / 100) * 100 / model.sizeBytes).toInt()) },
                        isStopped = { isStopped },
                    )
                }
            }
            if (partial.length() < model.sizeBytes) throw IOException("stream ended at ${partial.length()} bytes")
        } finally {
            connection.disconnect()
        }
    }

    private fun publish(
        model: DownloadableModel,
        percent: Int,
    ) {
        setProgressAsync(workDataOf(KEY_MODEL_ID to model.id, KEY_PERCENT to percent))
    }

    private fun fail(
        model: DownloadableModel,
        error: String,
        cause: Throwable? = null,
    ): Result {
        AppLogger.w(TAG, "Download of ${model.id} failed $error${cause?.let { " (${it.javaClass.simpleName})" } ?: ""}")
        return Result.failure(
            workDataOf(
                KEY_MODEL_ID to model.id,
                KEY_ERROR to error,
                KEY_FINISHED_AT to System.currentTimeMillis(),
            ),
        )
    }

    companion object {
        private const val TAG = "CV:ModelDownload"
        private const val TIMEOUT_MS = 30_000

        const val KEY_MODEL_ID = "modelId"
        const val KEY_PERCENT = "percent"
        const val KEY_ERROR = "error"
        const val KEY_FINISHED_AT = "finishedAt"

        // Error codes carried under KEY_ERROR.
        const val ERROR_NO_SPACE = "insufficient-storage"
        const val ERROR_VERIFICATION = "verification-failed"
        const val ERROR_DOWNLOAD = "download-failed"

        fun workNameFor(model: DownloadableModel): String = "cv_model_download_${model.id}"

        /** Starts (or resumes) the download of [model] once a network is up; a running one is kept. */
        fun enqueue(
            context: Context,
            model: DownloadableModel,
        ) {
            val request =
                OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                    .setInputData(workDataOf(KEY_MODEL_ID to model.id))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            WorkManager.getInstance(context).enqueueUniqueWork(workNameFor(model), ExistingWorkPolicy.KEEP, request)
            AppLogger.i(TAG, "Queued download of ${model.id}")
        }

        /** Stops the download of [model]; the bytes so far are kept for a resume. */
        fun cancel(
            context: Context,
            model: DownloadableModel,
        ) {
            WorkManager.getInstance(context).cancelUniqueWork(workNameFor(model))
        }

        fun percentOf(progress: Data): Int? = progress.getInt(KEY_PERCENT, -1).takeIf { it >= 0 }
    }
}
