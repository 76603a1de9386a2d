/*
 * Declares an enum of four settings scopes with no fields or methods.
 */
package com.evvirio.nimrecord.ui.screens

enum class SettingsScope { RECORDINGS, TRANSCRIPTS, SUMMARIES, ALL }
