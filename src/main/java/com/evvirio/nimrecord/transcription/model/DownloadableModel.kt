package com.evvirio.nimrecord.transcription.model

/** A model file the app downloads, imports or backs up: its id, its file name on the host and on disk, and what it must be. */
interface DownloadableModel {
    val id: String
    val fileName: String
    val sizeBytes: Long

    /** Lower-case hex SHA-256 of the whole file. */
    val sha256: String
}
