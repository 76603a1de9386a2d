/*
 * Declaration order fixes each constant's ordinal and values() order, so reordering changes both.
 */
package com.evvirio.nimrecord.ui.screens

enum class WizardStep {
    STORAGE,
    SCHEDULE,
    AUTO_RECORD,
    RELIABILITY,
    EXPERIMENTAL,
    AUDIO,
    FILE_NAME,
    TRANSCRIPTION,
    UPDATES
}
