package com.evvirio.nimrecord.ui.screens

/** An expandable settings section; [key] is the save/restore form. */
enum class SettingsGroup(val key: String) {
    /**
     * Keys are what gets saved; changing one makes fromKey return null for earlier saves.
     */
    CALLS_TO_RECORD("group_calls_to_record"),
    CALLS_TO_SKIP("group_calls_to_skip"),
    SOUND_AND_NAMES("group_sound_and_names"),
    SAVE_AND_SYNC("group_save_and_sync"),
    CLEANING_UP("group_cleaning_up"),
    CONNECTION("group_connection"),
    MODEL_AND_LANGUAGE("group_model_and_language"),
    WHEN_TO_TRANSCRIBE("group_when_to_transcribe"),
    SUMMARIES("group_summaries"),
    APP("group_app"),
    HELP_AND_ABOUT("group_help_and_about");

    /**
     * Matching is exact and case-sensitive.
     */
    companion object {
        /** Restores a saved key; null or an unknown key gives null. */
        fun fromKey(key: String?): SettingsGroup? = entries.find { it.key == key }
    }
}
