package com.evvirio.nimrecord.data.health

/** The prerequisite a not-ready evaluation named. */
enum class Prerequisite {
    /**
     * Only a record that names a prerequisite can surface as a not-ready miss.
     */
    RECORDING_FOLDER,
    ADB_PAIRING,
    DEVELOPER_OPTIONS,
    SECURE_SETTINGS_GRANT,
    SHIZUKU,
}
