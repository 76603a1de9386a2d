package com.evvirio.nimrecord.evvirio

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Talks NimRecord v1 to the user's own Evvirio instance: checks a device key, and sends each new
 * recording once through upload work tagged [TAG], bound to the link it was queued under.
 */
object EvvirioSync {
    const val TAG = "evvirio-upload"
    internal const val KEY_NAME = "displayName"
    internal const val KEY_URI = "uri"
    internal const val KEY_GENERATION = "generation"

    /** Throws unless [origin] speaks NimRecord v1 and accepts the device key [token]. */
    suspend fun verify(origin: String, token: String) = withContext(Dispatchers.IO) {
        val connection = open(origin, "device", token)
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("The instance answered HTTP $code")
        } finally {
            connection.disconnect()
        }
    }

    /** Queues the recording [displayName] at [uri] for the linked instance; nothing when none is linked. */
    fun enqueue(context: Context, displayName: String, uri: Uri) {
        val instance = InstanceSettings(context).read() ?: return
        enqueue(WorkManager.getInstance(context), displayName, uri.toString(), instance.generation)
    }

    /** Queues again every upload that failed; those of an earlier link are dropped by the worker. */
    suspend fun retryFailed(context: Context) {
        val manager = WorkManager.getInstance(context)
        manager.getWorkInfosByTagFlow(TAG).first()
            .filter { it.state == WorkInfo.State.FAILED }
            .forEach { info ->
                val data = info.outputData
                val name = data.getString(KEY_NAME) ?: return@forEach
                val uri = data.getString(KEY_URI) ?: return@forEach
                enqueue(manager, name, uri, data.getString(KEY_GENERATION).orEmpty())
            }
    }

    /** Sends the recording at [uri] as [displayName] to [instance]; returns the HTTP status. */
    internal fun upload(context: Context, instance: InstanceConnection, displayName: String, uri: Uri): Int {
        val resolver = context.contentResolver
        val source = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        source.use {
            val name = URLEncoder.encode(displayName, "UTF-8")
            val connection = open(instance.origin, "recordings?name=$name", instance.token)
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setChunkedStreamingMode(0)
                connection.setRequestProperty("Content-Type", resolver.getType(uri) ?: "application/octet-stream")
                // The same recording under the same link keeps its key, so a resent upload is stored once.
                val key = UUID.nameUUIDFromBytes("${instance.generation}/$displayName".toByteArray())
                connection.setRequestProperty("Idempotency-Key", key.toString())
                connection.outputStream.use { source.copyTo(it) }
                return connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun enqueue(manager: WorkManager, displayName: String, uri: String, generation: String) {
        val request = OneTimeWorkRequestBuilder<EvvirioUploadWorker>()
            .setInputData(
                Data.Builder()
                    .putString(KEY_NAME, displayName)
                    .putString(KEY_URI, uri)
                    .putString(KEY_GENERATION, generation)
                    .build(),
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        manager.enqueueUniqueWork("$TAG:$displayName", ExistingWorkPolicy.KEEP, request)
    }

    private fun open(origin: String, path: String, token: String): HttpsURLConnection =
        (URL("$origin/api/nimrecord/v1/$path").openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
        }
}
