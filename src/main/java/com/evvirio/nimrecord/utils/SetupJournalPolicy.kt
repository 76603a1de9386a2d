package com.evvirio.nimrecord.utils

/**
 * Decides whether a setup-journal entry may be written: the journal must be
 * open, below [MAX_BYTES], and the entry's tag must be on the allowlist.
 */
object SetupJournalPolicy {

    const val MAX_BYTES: Long = 64L * 1024L

    private val TAGS: Set<String> = setOf(
        "",
        "",
        "",
        "CV:AdbConnectionService",
        "",
        "CV:RecorderLauncher",
        "CV:RecorderBackend",
        "CV:RecorderConn",
        "CV:RecorderReadiness",
        "",
        "CV:ServerExtractor",
        "CV:Grants",
        "CV:OfflineRecording",
        "CV:UsbDefault",
        "CV:BootReceiver",
        "CV:UpdateReplacedRecv",
        "CV:CallVaultApplication",
    )

    fun shouldRecord(tag: String, isClosed: Boolean, bytesWritten: Long): Boolean =
        !isClosed && bytesWritten < MAX_BYTES && tag in TAGS
}
