package com.evvirio.nimrecord.data.recordings.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The recording catalog and the merge manifests, in `recordings.db`. */
@Database(entities = [RecordingEntry::class, MergePartEntry::class], version = 3, exportSchema = false)
abstract class RecordingDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao

    abstract fun mergePartDao(): MergePartDao

    companion object {
        private const val NAME = "recordings.db"

        private var instance: RecordingDatabase? = null
        private var owner: Context? = null

        /** The database of this application, opened once (a new application, as in tests, opens its own). */
        fun get(context: Context): RecordingDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { owner === app }
                ?: Room.databaseBuilder(app, RecordingDatabase::class.java, NAME).build()
                    .also { instance?.close(); instance = it; owner = app }
        }
    }
}
