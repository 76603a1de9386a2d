package com.evvirio.nimrecord.data.transcripts.export

/** The file formats a transcript or summary is saved in. */
enum class TranscriptFormat(val extension: String, val mimeType: String) {
    TEXT("txt", "text/plain"),
    MARKDOWN("md", "text/markdown"),

    /** Subtitles with each segment's times. */
    SRT("srt", "application/x-subrip"),
}
