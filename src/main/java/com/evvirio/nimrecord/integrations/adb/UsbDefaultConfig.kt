package com.evvirio.nimrecord.integrations.adb

import android.content.Context
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.utils.AppLogger

/**
 * The phone's USB default mode, read and set through the ADB shell (`svc usb`). The last mode
 * read or set is kept, so screens can show it before the shell answers.
 */
object UsbDefaultConfig {

    private const val TAG = "CV:UsbDefault"

    /** The modes `svc usb setFunctions` accepts (adb itself is not a function it sets). */
    val SELECTABLE: List<UsbDefaultMode> = listOf(
        UsbDefaultMode.CHARGING,
        UsbDefaultMode.FILE_TRANSFER,
        UsbDefaultMode.PTP,
        UsbDefaultMode.TETHERING,
        UsbDefaultMode.MIDI,
    )

    /** Charging only: plugging a cable in then resets no USB function under the recorder. */
    val RECOMMENDED: UsbDefaultMode = UsbDefaultMode.CHARGING

    fun cached(context: Context): UsbDefaultMode = AppPreferences(context).usbDefaultMode

    /** The mode the phone reports; null when the shell could not be asked. */
    fun readViaShell(context: Context): UsbDefaultMode? {
        val response = AdbShell.shell(context, "svc usb getFunctions")
        if (response == null || response.exitCode != 0) return null
        val functions = response.allOutput.trim().split(',').map { it.trim() }.filter { it.isNotEmpty() && it != "none" }
        val mode = when {
            functions.isEmpty() -> UsbDefaultMode.CHARGING
            functions == listOf("adb") -> UsbDefaultMode.DEBUGGING_ONLY
            else -> functions.firstNotNullOfOrNull { f -> SELECTABLE.firstOrNull { it.svcArg == f } } ?: UsbDefaultMode.UNKNOWN
        }
        AppPreferences(context).usbDefaultMode = mode
        return mode
    }

    /** Sets [mode] unless a recording runs, and checks that the phone now reports it. */
    fun setViaShell(context: Context, mode: UsbDefaultMode): UsbSetResult {
        if (runCatching { RecorderConnection.service?.isRecording == true }.getOrDefault(false)) {
            AppLogger.i(TAG, "Not switching USB to $mode during a recording")
            return UsbSetResult.BUSY_RECORDING
        }
        val response = AdbShell.shell(context, "svc usb setFunctions ${mode.svcArg}".trim())
        val result = if (response?.exitCode == 0 && readViaShell(context) == mode) UsbSetResult.APPLIED else UsbSetResult.UNAVAILABLE
        AppLogger.i(TAG, "USB default $mode: $result ${response?.errorOutput?.trim().orEmpty()}")
        return result
    }
}
