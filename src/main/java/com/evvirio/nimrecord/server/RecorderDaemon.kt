package com.evvirio.nimrecord.server

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import com.evvirio.nimrecord.integrations.scrcpy.androidAudioSourceForKey
import com.evvirio.nimrecord.server.speakers.SpeakerTurnCodec
import com.evvirio.nimrecord.stubs.AppCallNotifications
import com.evvirio.nimrecord.stubs.ExternalProviderCall
import com.evvirio.nimrecord.stubs.VoipAudioPolicy
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The privileged recorder. It runs as the shell user, started by `app_process` over the app's own
 * ADB connection ([main]) or as a Shizuku user service, has no Context, records into the file
 * descriptors the app passes and answers the app over [IRecorderService].
 */
class RecorderDaemon : IRecorderService.Stub() {

    private val lock = Any()
    private var session: CaptureSession? = null
    private var voip: VoipCaptureSession? = null
    @Volatile
    private var farHeard = false
    private var sessionLabel = "-"
    @Volatile
    private var lastTurns: String? = null
    private var armedBeforeSuspend = false
    private val gone = CountDownLatch(1)

    @Volatile
    private var destroyed = false

    @Volatile
    private var diagnosticsEnabled = false
    private val diagnostics = ArrayDeque<String>()

    /** Once destroyed the recorder is gone, also for a holder of its binder in this process. */
    override fun isBinderAlive(): Boolean = !destroyed

    override fun pingBinder(): Boolean = !destroyed

    /** A local binder tells no death recipient; the recorder tells its own when destroyed, as its process's end would. */
    private val deathRecipients = CopyOnWriteArrayList<IBinder.DeathRecipient>()

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        deathRecipients += recipient
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = deathRecipients.remove(recipient)

    override fun startRecording(source: String, codec: String, bitRate: Int, outFd: ParcelFileDescriptor) {
        // The caller keeps (and closes) its own copy of the descriptor.
        val fd = outFd.dup()
        synchronized(lock) {
            stopSessionLocked()
            try {
                val audioSource = androidAudioSourceForKey(source) ?: throw IllegalArgumentException("Unknown audio source '$source'")
                val format = RecordingFormat.of(codec)
                val record = openStarted("recording ($source)", audioSource, SAMPLE_RATE, CHANNELS)
                    ?: throw IllegalStateException("The $source source could not be opened")
                val sink = try {
                    sinkOf(fd, format, bitRate)
                } catch (t: Throwable) {
                    record.release()
                    throw IllegalStateException("No ${format.codecKey} encoder: ${t.message}")
                }
                session = CaptureSession(record, sink, SAMPLE_RATE, CHANNELS)
                sessionLabel = "$source/${format.codecKey}"
                note("Recording $sessionLabel at ${bitRate / 1000} kb/s")
            } catch (e: RuntimeException) {
                fd.close()
                note("Could not start recording: ${e.message}")
                throw e
            }
        }
    }

    override fun stopRecording() {
        synchronized(lock) { stopSessionLocked() }
    }

    override fun isRecording(): Boolean = session?.isRunning == true || voip?.isRunning == true

    override fun destroy() {
        stopRecording()
        if (VoipAudioPolicy.isArmed()) VoipAudioPolicy.disarm()
        destroyed = true
        deathRecipients.forEach { it.binderDied() }
        note("Destroyed")
        gone.countDown()
    }

    override fun startHandoff(source: String, sampleRate: Int, channels: Int): Boolean = handoff(source, sampleRate, channels, held = false)

    override fun startHandoffHeld(source: String, sampleRate: Int, channels: Int): Boolean = handoff(source, sampleRate, channels, held = true)

    override fun stopHandoff() {
        synchronized(lock) { session?.switchInput(null) }
    }

    override fun armVoipCapture(): Boolean = VoipAudioPolicy.arm().also { note("VoIP capture armed: $it") }

    override fun disarmVoipCapture() {
        VoipAudioPolicy.disarm()
        note("VoIP capture disarmed")
    }

    override fun setVoipPaused(paused: Boolean) {
        session?.paused = paused
        voip?.paused = paused
    }

    /** A carrier call suspends the VoIP loopback; it is armed again afterwards if it was armed before. */
    override fun setVoipSuspended(suspended: Boolean) {
        synchronized(lock) {
            if (suspended) {
                armedBeforeSuspend = VoipAudioPolicy.isArmed()
                if (armedBeforeSuspend) VoipAudioPolicy.disarm()
            } else if (armedBeforeSuspend) {
                armedBeforeSuspend = false
                VoipAudioPolicy.arm()
            }
        }
    }

    /** Records an app call while capture is armed: the microphone left, the policy's sink (the far side) right. */
    override fun startVoipRecording(codec: String, bitRate: Int, outFd: ParcelFileDescriptor): Boolean {
        val fd = outFd.dup()
        synchronized(lock) {
            stopSessionLocked()
            val far = VoipAudioPolicy.createSink()?.takeIf {
                it.state == AudioRecord.STATE_INITIALIZED && runCatching { HostAudioRecord.start("app call (far)", it) }.isSuccess
            }
            val near = far?.let { openStarted("app call (near)", MediaRecorder.AudioSource.MIC, SAMPLE_RATE, 1) }
            val format = RecordingFormat.of(codec)
            val sink = near?.let { runCatching { sinkOf(fd, format, bitRate) }.getOrNull() }
            if (sink == null) {
                listOfNotNull(far, near).forEach { it.release() }
                fd.close()
                note("Could not start the app-call recording (armed: ${VoipAudioPolicy.isArmed()})")
                return false
            }
            farHeard = false
            voip = VoipCaptureSession(near, far, sink, SAMPLE_RATE)
            sessionLabel = "voip/${format.codecKey}"
            note("Recording $sessionLabel at ${bitRate / 1000} kb/s")
            return true
        }
    }

    override fun voipFarPartyHeard(): Boolean = voip?.farHeard ?: farHeard

    override fun voipCallAppUid(): Int = AppCallNotifications.callAppUid()

    override fun voipCallerName(packageName: String): String? = AppCallNotifications.callerName(packageName)

    override fun voipCallAnswered(packageName: String): Int = AppCallNotifications.answered(packageName)

    override fun speakerTurns(): String? = lastTurns

    override fun grantAppOp(packageName: String, opName: String, userId: Int): Boolean =
        run("appops", "set", "--user", "$userId", packageName, opName, "allow").first == 0

    override fun grantRole(roleName: String, packageName: String, userId: Int): Boolean =
        run("cmd", "role", "add-role-holder", "--user", "$userId", roleName, packageName).first == 0

    override fun hostUid(): Int = Process.myUid()

    override fun hostApkPath(): String = System.getenv("CLASSPATH") ?: ""

    /** Ends other recorder processes, e.g. one left running by the app's previous version. */
    override fun killStaleRecorders() {
        File("/proc").listFiles()?.forEach { dir ->
            val pid = dir.name.toIntOrNull() ?: return@forEach
            if (pid == Process.myPid()) return@forEach
            val name = runCatching { File(dir, "cmdline").readText().substringBefore('\u0000') }.getOrNull()
            if (name == PROCESS_NAME) {
                note("Ending the stale recorder $pid")
                Process.killProcess(pid)
            }
        }
    }

    override fun setDiagnosticsEnabled(enabled: Boolean) {
        diagnosticsEnabled = enabled
        if (!enabled) synchronized(diagnostics) { diagnostics.clear() }
    }

    override fun drainDiagnostics(): Array<String> = synchronized(diagnostics) { diagnostics.toTypedArray().also { diagnostics.clear() } }

    override fun diagnosticDump(key: String, arg: String?): String =
        run("dumpsys", key, *listOfNotNull(arg).toTypedArray()).second.take(MAX_DUMP_CHARS)

    override fun captureDiagnostics(): String = synchronized(lock) {
        val s = session
        "uid=${Process.myUid()} recording=${s?.isRunning == true} session=$sessionLabel frames=${s?.frames ?: 0} " +
            "paused=${s?.paused == true} voipArmed=${VoipAudioPolicy.isArmed()} silentMs=${s?.let { it.silentFrames * 1000 / it.sampleRate } ?: 0}"
    }

    override fun captureSelfTest(): String = CaptureSelfTest.run()

    override fun approveWirelessDebuggingNetwork(alwaysAllow: Boolean): String =
        WirelessDebuggingApproval.approveCurrentNetwork(alwaysAllow).name

    private fun handoff(source: String, sampleRate: Int, channels: Int, held: Boolean): Boolean = synchronized(lock) {
        val s = session ?: return false
        if (sampleRate != s.sampleRate || channels != s.channels) return false
        val audioSource = androidAudioSourceForKey(source) ?: return false
        val record = openStarted("handoff ($source)", audioSource, sampleRate, channels) ?: return false
        if (held) s.paused = true
        s.switchInput(record)
        note("Handed off to $source${if (held) " (held)" else ""}")
        true
    }

    private fun stopSessionLocked() {
        voip?.let { v ->
            voip = null
            v.stop()
            farHeard = v.farHeard
            lastTurns = SpeakerTurnCodec.encode(v.turns.finish())
            note("Recording $sessionLabel stopped after ${v.frames} frames (far side heard: ${v.farHeard})")
            sessionLabel = "-"
        }
        val s = session ?: return
        session = null
        s.stop()
        lastTurns = SpeakerTurnCodec.encode(s.turns.finish())
        note("Recording $sessionLabel stopped after ${s.frames} frames")
        sessionLabel = "-"
    }

    private fun sinkOf(fd: ParcelFileDescriptor, format: RecordingFormat, bitRate: Int): PcmSink =
        if (format.encoderMime == null) WavSink(fd, SAMPLE_RATE, CHANNELS) else CodecSink(fd, format, SAMPLE_RATE, CHANNELS, bitRate)

    /** An AudioRecord of [source] that is recording, or null. */
    private fun openStarted(what: String, source: Int, sampleRate: Int, channels: Int): AudioRecord? {
        val mask = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val min = AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(sampleRate / 50 * channels * 2)
        val record = HostAudioRecord.open(what, source, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT, min * 4) ?: return null
        return try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { "not initialized" }
            HostAudioRecord.start(what, record)
            record
        } catch (t: Throwable) {
            AppLogger.w(TAG, "$what could not start: ${t.message}")
            record.release()
            null
        }
    }

    private fun note(message: String) {
        AppLogger.i(TAG, message)
        if (!diagnosticsEnabled) return
        synchronized(diagnostics) {
            diagnostics.addLast("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())} $message")
            while (diagnostics.size > MAX_DIAGNOSTICS) diagnostics.removeFirst()
        }
    }

    /** Runs a shell command of this (shell user's) process: (exit code, output). */
    private fun run(vararg command: String): Pair<Int, String> = try {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(COMMAND_TIMEOUT_S, TimeUnit.SECONDS)) process.destroyForcibly()
        (if (process.isAlive) -1 else process.exitValue()) to output
    } catch (e: Exception) {
        -1 to "${command.first()}: ${e.message}"
    }

    companion object {
        private const val TAG = "CV:Recorder"
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 2
        private const val MAX_DIAGNOSTICS = 500
        private const val MAX_DUMP_CHARS = 64_000
        private const val COMMAND_TIMEOUT_S = 10L

        /** The name the recorder process runs under (app_process --nice-name). */
        const val PROCESS_NAME = "nimrecord-recorder"

        /**
         * The `app_process` entry: `RecorderDaemon <app package>`. Hands the recorder's binder to
         * the app's [RecorderBinderProvider] and lives until [destroy].
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val packageName = args.firstOrNull() ?: return
            val daemon = RecorderDaemon()
            val extras = Bundle().apply { putBinder(RecorderBinderProvider.KEY_BINDER, daemon) }
            val delivered = try {
                ExternalProviderCall.call(RecorderBinderProvider.authorityOf(packageName), RecorderBinderProvider.METHOD_ATTACH, extras) != null
            } catch (e: Exception) {
                AppLogger.w(TAG, "Could not reach $packageName: ${e.message}")
                false
            }
            if (!delivered) {
                AppLogger.w(TAG, "$packageName took no recorder; exiting")
                return
            }
            daemon.gone.await()
        }
    }
}
