package com.evvirio.nimrecord.evvirio

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evvirio.nimrecord.utils.AppLogger
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends one queued recording to the linked instance; retries what may pass later, fails what needs the user. */
class EvvirioUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val name = inputData.getString(EvvirioSync.KEY_NAME).orEmpty()
        val instance = runCatching { InstanceSettings(applicationContext).read() }.getOrNull()
        if (instance == null || instance.generation != inputData.getString(EvvirioSync.KEY_GENERATION)) {
            AppLogger.i(TAG, "Upload of $name dropped: queued for an earlier link")
            return@withContext Result.success()
        }
        val code = try {
            EvvirioSync.upload(applicationContext, instance, name, Uri.parse(inputData.getString(EvvirioSync.KEY_URI)))
        } catch (e: FileNotFoundException) {
            AppLogger.w(TAG, "Upload of $name failed: the recording can't be read")
            return@withContext Result.failure(inputData)
        } catch (e: IOException) {
            AppLogger.w(TAG, "Upload of $name will be retried: ${e.message}")
            return@withContext Result.retry()
        }
        when {
            code in 200..299 -> Result.success()
            code == 408 || code == 429 || code >= 500 -> Result.retry()
            else -> {
                AppLogger.w(TAG, "Upload of $name refused with HTTP $code")
                Result.failure(inputData)
            }
        }
    }

    private companion object {
        const val TAG = "CV:EvvirioUpload"
    }
}
