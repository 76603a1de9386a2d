package com.evvirio.nimrecord.data.transcripts.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Everything the app adds to a recording, in `transcripts.db`: transcripts, notes,
 * waveforms, summaries, speaker turns, tags, favourites, flags and labels.
 */
@Database(
    entities = [
        TranscriptEntry::class, TranscriptSegmentEntry::class, TranscriptSegmentFts::class,
        RecordingNoteEntry::class, RecordingNoteFts::class, RecordingWaveformEntry::class,
        CallSummaryEntry::class, CallSummaryFts::class, SpeakerTurnsEntry::class,
        RecordingTagEntry::class, RecordingFavouriteEntry::class, RecordingFlagEntry::class,
        RecordingLabelEntry::class,
    ],
    version = 9,
    exportSchema = false,
)
abstract class TranscriptDatabase : RoomDatabase() {
    abstract fun transcriptDao(): TranscriptDao

    abstract fun noteDao(): RecordingNoteDao

    abstract fun summaryDao(): CallSummaryDao

    abstract fun speakerTurnsDao(): SpeakerTurnsDao

    abstract fun tagDao(): RecordingTagDao

    abstract fun favouriteDao(): RecordingFavouriteDao

    abstract fun flagDao(): RecordingFlagDao

    abstract fun labelDao(): RecordingLabelDao

    companion object {
        private const val NAME = "transcripts.db"

        private var instance: TranscriptDatabase? = null
        private var owner: Context? = null

        /** The database of this application, opened once (a new application, as in tests, opens its own). */
        fun get(context: Context): TranscriptDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { owner === app }
                ?: Room.databaseBuilder(app, TranscriptDatabase::class.java, NAME).build()
                    .also { instance?.close(); instance = it; owner = app }
        }

        /** Whether the database file exists, so a read need not create it. */
        fun exists(context: Context): Boolean = context.getDatabasePath(NAME).exists()
    }
}
