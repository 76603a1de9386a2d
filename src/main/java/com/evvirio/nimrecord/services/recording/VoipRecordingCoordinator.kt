package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.documentfile.provider.DocumentFile
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.server.RecordingFormat
import com.evvirio.nimrecord.system.storage.SafHelper
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Records app (VoIP) calls: follows the recorder's report of the app in a call while capture is
 * armed, records each call as [RecordingPolicy.forVoipCall] decides into the recording folder, holds
 * it until answered, names it late when the caller shows up only later, and catalogues it when the
 * call ends.
 */
object VoipRecordingCoordinator {

    private const val TAG = "CV:VoipRec"
    private const val WATCH_MS = 1_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watcher: Job? = null

    /** True from the start of an app-call recording until it ends. */
    @Volatile
    var recording = false
        private set

    /** The caller's name when the calling app showed it only after the recording began. */
    @Volatile
    var lateCaller: String? = null

    /** Set when the caller turned out to be skipped: the recording is deleted when it ends. */
    @Volatile
    var discardAsIgnored = false

    /** True while the encoding is held until the call is answered. */
    @Volatile
    var heldForAnswer = false
        private set

    /** The file type of the recording being finished. */
    @Volatile
    var codecMime: String = RecordingFormat.AAC.fileMime

    private var file: DocumentFile? = null
    private var output: ParcelFileDescriptor? = null
    private var startedAtMillis = 0L

    /** Follows app calls through the recorder: a call of an app starting or ending. */
    @Synchronized
    fun watch(context: Context) {
        if (watcher?.isActive == true) return
        val app = context.applicationContext
        watcher = scope.launch {
            var inCall: String? = null
            while (isActive) {
                val uid = runCatching { RecorderConnection.service?.voipCallAppUid() }.getOrNull() ?: -1
                val callPackage = if (uid < 0) null else app.packageManager.getPackagesForUid(uid)?.firstOrNull()
                if (callPackage != inCall) {
                    if (inCall != null) onCallEnded(app)
                    inCall = callPackage
                    if (callPackage != null) onAppCall(app, callPackage)
                }
                delay(WATCH_MS)
            }
        }
    }

    /** Stops following app calls; a recording in progress ends. */
    @Synchronized
    fun unwatch(context: Context) {
        watcher?.cancel()
        watcher = null
        onCallEnded(context.applicationContext)
    }

    /** An app call of [callPackage] began. */
    private fun onAppCall(context: Context, callPackage: String) {
        val prefs = AppPreferences(context)
        if (prefs.recordingState != RecordingState.ACTIVE || callPackage in prefs.voipExcludedPackages) return
        val action = RecordingPolicy.forVoipCall(prefs.isVoipRecordingEnabled, prefs.isVoipAutoStartEnabled)
        AppLogger.i(TAG, "App call in $callPackage: $action")
        if (action == RecordingPolicy.VoipAction.RECORD) start(context, callPackage, manual = false)
    }

    /** Records the app call of [callPackage] into the recording folder; [manual] when the user started it. */
    @Synchronized
    private fun start(context: Context, callPackage: String, manual: Boolean) {
        if (recording) return
        val prefs = AppPreferences(context)
        val host = RecorderConnection.service ?: return AppLogger.w(TAG, "App call not recorded: the recorder is not connected")
        val caller = runCatching { host.voipCallerName(callPackage) }.getOrNull()
        if (!manual && caller != null && VoipIgnoredCallers.isIgnored(context, caller)) {
            return AppLogger.i(TAG, "App call not recorded: the caller is on the ignore list")
        }
        val format = RecordingFormat.of(prefs.audioCodec)
        startedAtMillis = System.currentTimeMillis()
        val displayName = AudioRecordingEngine.fileName(prefs.fileNameTemplate, startedAtMillis, null, contactName = caller) + "." + format.extension
        val created = prefs.recordingFolderUri?.let { DocumentFile.fromTreeUri(context, it) }?.createFile(format.fileMime, displayName)
            ?: return AppLogger.w(TAG, "App call not recorded: no recording folder to write $displayName into")
        val fd = runCatching { context.contentResolver.openFileDescriptor(created.uri, "w") }.getOrNull()
        if (fd == null || runCatching { host.startVoipRecording(format.codecKey, prefs.audioBitRate, fd) }.getOrNull() != true) {
            fd?.close()
            created.delete()
            return AppLogger.w(TAG, "App call not recorded: the recorder could not start")
        }
        PendingFlags.beginCall()
        file = created
        output = fd
        codecMime = format.fileMime
        lateCaller = null
        discardAsIgnored = false
        heldForAnswer = false
        recording = true
        AppLogger.i(TAG, "Recording the app call into ${created.name}")
        holdUntilAnswered(context, callPackage)
        if (caller == null) askAgainForCaller(manual, context, callPackage)
    }

    /** Asks the recorder again for the caller's name later into the call. */
    fun askAgainForCaller(manual: Boolean, context: Context, callPackage: String) {
        scope.launch(block = VoipRecordingCoordinatorAskAgainForCallerClosure(manual, context, callPackage))
    }

    /** Holds the encoding while the call rings, until it is answered. */
    fun holdUntilAnswered(context: Context, callPackage: String) {
        scope.launch(block = VoipRecordingCoordinatorHoldUntilAnsweredClosure(context, callPackage))
    }

    /** Holds ([hold]) or releases the recording's encoding. */
    fun holdEncode(context: Context, hold: Boolean) {
        heldForAnswer = hold
        runCatching { RecorderConnection.service?.setVoipPaused(hold) }
    }

    /** Ends the app-call recording: deleted when its caller is skipped, otherwise named by a late caller and catalogued. */
    @Synchronized
    fun onCallEnded(context: Context) {
        if (!recording) return
        recording = false
        heldForAnswer = false
        val host = RecorderConnection.service
        runCatching { host?.stopRecording() }
        val farHeard = runCatching { host?.voipFarPartyHeard() }.getOrNull() == true
        output?.close()
        output = null
        val finished = file ?: return
        file = null
        if (discardAsIgnored) {
            SafHelper.deleteDocument(finished, "the skipped caller's app-call recording '${finished.name}'")
            return
        }
        lateCaller?.let { caller ->
            val prefs = AppPreferences(context)
            val extension = finished.name.orEmpty().substringAfterLast('.')
            finished.renameTo(AudioRecordingEngine.fileName(prefs.fileNameTemplate, startedAtMillis, null, contactName = caller) + "." + extension)
        }
        val name = finished.name ?: return
        AppLogger.i(TAG, "App call recorded: $name (far side heard: $farHeard)")
        scope.launch(Dispatchers.IO, block = VoipRecordingCoordinatorOnCallEndedClosure14(context, finished.uri, name, farHeard))
    }
}
