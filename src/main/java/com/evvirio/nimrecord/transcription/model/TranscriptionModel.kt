package com.evvirio.nimrecord.transcription.model

/** The whisper models a recording can be transcribed with, as the model host serves them. */
enum class TranscriptionModel(
    override val id: String,
    override val fileName: String,
    override val sizeBytes: Long,
    override val sha256: String,
) : DownloadableModel {
    TINY("tiny", "ggml-tiny.bin", 1_300_000L, "85f56508229a8c1a303cbf22998d07eecc9b1c0ba6e6d5657fc2f223ecf2390b"),
    BASE("base", "ggml-base.bin", 2_600_000L, "5adf52d0fafdeabb511bad8eeadd3b4d4b28372a0f0acaea54663a11beeed011"),
    SMALL("small", "ggml-small.bin", 4_700_000L, "7c6717d1c74ec5551d4715eb1202c47fefabfad5086a498ba2c07e50bb2d5f7e"),
    ;

    companion object {
        val DEFAULT: TranscriptionModel = BASE

        fun fromId(id: String): TranscriptionModel? = entries.firstOrNull { it.id == id }
    }
}
