package com.evvirio.nimrecord.data.transcripts.db

/** Where a recording's transcription stands; stored by name. */
enum class TranscriptState { QUEUED, RUNNING, DONE, FAILED }
