package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.ModeCapability
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.integrations.scrcpy.ScrcpyAudioSource
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.server.RecorderDaemon
import com.evvirio.nimrecord.server.RecordingFormat
import com.evvirio.nimrecord.utils.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One carrier-call recording: makes its file in the recording folder, named by the file-name
 * template, and has the recorder process record the call's audio into it.
 */
class AudioRecordingEngine(private val context: Context) {

    /** The display name of the file being recorded, once started. */
    var name: String? = null
        private set

    private var document: Uri? = null
    val format = RecordingFormat.of(AppPreferences(context).audioCodec)

    private var startedAtMillis = 0L

    // This side's descriptor of the file stays open until the recorder has finished it, so the
    // folder's provider sees the file closed only once it is complete.
    private var output: ParcelFileDescriptor? = null

    /** Starts recording the call with [number]; throws [PipelineInitializationException] when it can't. */
    fun start(number: String?) {
        val prefs = AppPreferences(context)
        val folder = prefs.recordingFolderUri
            ?: throw PipelineInitializationException(context.getString(R.string.recording_failed_no_folder), "No recording folder is set")
        val recorder = RecorderConnection.service?.takeIf { RecorderConnection.isConnected() }
            ?: throw PipelineInitializationException(context.getString(R.string.recording_failed_no_recorder), "The recorder is not connected")
        startedAtMillis = System.currentTimeMillis()
        PendingFlags.beginCall()
        val contact = number?.let { RecordingsRepository.lookupContactName(context, it) }
        val displayName = fileName(prefs.fileNameTemplate, startedAtMillis, number, contact) + "." + format.extension
        val file = DocumentFile.fromTreeUri(context, folder)?.createFile(format.fileMime, displayName)
            ?: throw PipelineInitializationException(context.getString(R.string.recording_failed_no_folder), "Could not create $displayName in $folder")
        try {
            val fd = context.contentResolver.openFileDescriptor(file.uri, "w")!!
            output = fd
            recorder.startRecording(ScrcpyAudioSource.VOICE_CALL.cliKey, format.codecKey, prefs.audioBitRate, fd)
        } catch (e: Exception) {
            output?.close()
            output = null
            file.delete()
            throw PipelineInitializationException(context.getString(R.string.recording_failed_start), "The recorder could not start: ${e.message}", e)
        }
        document = file.uri
        name = file.name ?: displayName
        AppLogger.i(TAG, "Recording into $name")
    }

    /**
     * Resilient recording: once the call audio has been silent for [DROPOUT_MS] while the call is still
     * recorded, and [HandoffPolicy] allows it, the recorder carries the same recording on from the
     * microphone. True once it has acted on a dropout.
     */
    fun handOffOnDropout(): Boolean {
        val recorder = RecorderConnection.service?.takeIf { RecorderConnection.isConnected() } ?: return false
        val silentMs = SILENT_MS.find(recorder.captureDiagnostics())?.groupValues?.get(1)?.toLong() ?: 0L
        if (silentMs < DROPOUT_MS) return false
        val prefs = AppPreferences(context)
        val mode = prefs.privilegedMode
        val supported = ModeCapability.RESILIENT_RECORDING.isAvailable(mode, Build.VERSION.SDK_INT)
        if (!HandoffPolicy.isUsable(prefs.isHandoffPersistEnabled, supported, mode)) return false
        val handedOff = recorder.startHandoff(ScrcpyAudioSource.MIC.cliKey, RecorderDaemon.SAMPLE_RATE, RecorderDaemon.CHANNELS)
        AppLogger.i(TAG, "The call audio was silent for $silentMs ms: ${if (handedOff) "recording on from the microphone" else "the microphone could not take over"}")
        return true
    }

    /** Milliseconds of the call recorded so far. */
    fun elapsedMs(): Long = System.currentTimeMillis() - startedAtMillis

    /** Ends the recording and returns its file. */
    fun stop(): Uri? {
        try {
            RecorderConnection.service?.stopRecording()
        } catch (e: Exception) {
            AppLogger.w(TAG, "The recorder did not stop cleanly: ${e.message}")
        }
        output?.close()
        output = null
        return document
    }

    internal companion object {
        private const val TAG = "CV:RecordingEngine"
        private const val DROPOUT_MS = 3_000L
        private val SILENT_MS = Regex("""silentMs=(\d+)""")

        /**
         * [template] with its fields filled in, in the forms [RecordingsRepository.parseName] and the merge's naming
         * read: {date} `yyyyMMdd`, {time} `HHmmss.SSS`, {date_compact} `yyyyMMddHHmmss`, {contact} the contact's name
         * or else the number, {contact_name} and {phone_number}.
         */
        fun fileName(template: String, atMillis: Long, number: String?, contactName: String?): String {
            val at = Date(atMillis)
            fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).format(at)
            return template
                .replace("{date_compact}", format("yyyyMMddHHmmss"))
                .replace("{date}", format("yyyyMMdd"))
                .replace("{time}", format("HHmmss.SSS"))
                .replace("{contact_name}", contactName.orEmpty())
                .replace("{phone_number}", number.orEmpty())
                .replace("{contact}", contactName ?: number?.ifBlank { null } ?: "unknown")
                .replace(Regex("""[\\/:*?"<>|]"""), "_")
        }
    }
}
