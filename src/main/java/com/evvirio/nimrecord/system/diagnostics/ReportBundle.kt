package com.evvirio.nimrecord.system.diagnostics

/** The bug report saved as one plain-text document. */
object ReportBundle {
    private const val SYSTEM_HEADER = "===== System log ====="

    fun suggestedFileName(year: Int, month: Int, day: Int, hour: Int, minute: Int): String =
        "NimRecord-report-%04d-%02d-%02d-%02d%02d.txt".format(year, month, day, hour, minute)

    /** The app report, then the system log under its header when there is one. */
    fun combine(app: String, system: String?): String =
        if (system.isNullOrBlank()) app else app.trimEnd('\n') + "\n\n" + SYSTEM_HEADER + "\n" + system
}
