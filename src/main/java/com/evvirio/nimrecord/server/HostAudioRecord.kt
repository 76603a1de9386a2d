package com.evvirio.nimrecord.server

import android.media.AudioRecord
import com.evvirio.nimrecord.stubs.BypassedAudioRecord
import com.evvirio.nimrecord.stubs.ShellApplication
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Builds and starts `AudioRecord` instances, working around ROMs whose `AudioRecord` constructor
 * crashes without a Context, or whose `startRecording()` needs an Application in this process.
 */
object HostAudioRecord {

  private const val TAG = "CV:HostAudioRecord"

  /**
   * An `AudioRecord` that is constructed and ready to `startRecording()`, or null when no
   * constructor works on this device. [what] names the caller in the logs.
   */
  fun open(
    what: String,
    source: Int,
    sampleRate: Int,
    channelMask: Int,
    encoding: Int,
    bufferBytes: Int,
  ): AudioRecord? {
    val result = runCatching {
      AudioRecord(source, sampleRate, channelMask, encoding, bufferBytes)
    }
    result.getOrNull()?.let { return it }

    // The constructor never returns null, so reaching here means it threw and the exception is
    // present.
    val error = result.exceptionOrNull()!!

    // Only the recognized Context crash gets the fallback; any other failure is logged and yields
    // null.
    if (!VendorConstructorCrash.matches(error)) {
      AppLogger.w(TAG, "$what: AudioRecord(source=$source) threw: ${error.javaClass.simpleName}: ${error.message}")
      return null
    }

    AppLogger.w(
      TAG,
      "$what: the ROM's AudioRecord constructor crashed without a Context " +
        "(${VendorConstructorCrash.rootCause(error).message}); building it without that constructor",
    )

    // Fall back to building the recorder without the vendor constructor.
    return runCatching {
        // The channel count is the number of bits set in the mask; a two-bit stereo mask gives 2.
        BypassedAudioRecord.create(
          source,
          emptyList(),
          sampleRate,
          channelMask,
          Integer.bitCount(channelMask),
          encoding,
          bufferBytes,
        )
      }.onSuccess { recorder ->
        AppLogger.i(TAG, "$what: built without the vendor constructor (state=${recorder.state})")
      }.onFailure { failure ->
        AppLogger.e(TAG, "$what: building without the vendor constructor failed too: ${failure.message}", failure)
      }.getOrNull()
  }

  /**
   * `startRecording()`, retried once after installing a [ShellApplication] when the ROM's start
   * crash is recognized.
   */
  fun start(what: String, record: AudioRecord) {
    startWithRepair(what, start = { record.startRecording() }, repair = ShellApplication::install)
  }

  /**
   * Internal seam for [start]. A failure that is not the vendor start crash is rethrown at once and
   * [repair] is never consulted; otherwise [repair] runs and, if it succeeds, [start] is retried
   * once.
   */
  internal fun startWithRepair(what: String, start: () -> Unit, repair: () -> Boolean) {
    // A first start that succeeds returns here, so repair never runs.
    val error = runCatching(start).exceptionOrNull() ?: return

    if (!VendorStartCrash.matches(error)) {
      throw error
    }

    AppLogger.w(
      TAG,
      "$what: the ROM's startRecording() needs an Application " +
        "(${VendorConstructorCrash.rootCause(error).message}); giving the recorder a shell one",
    )

    // If repair fails, the original start error is rethrown, not a new one.
    if (!repair()) {
      throw error
    }

    // The retry is not guarded; a second failure propagates unchanged and repair is not tried
    // again.
    start()
    AppLogger.i(TAG, "$what: started after the shell Application was installed")
  }
}
