package com.evvirio.nimrecord.ui.navigation

/** The sections of Home. */
enum class HomeSection { Hub, Recordings, Transcripts, Summaries }
