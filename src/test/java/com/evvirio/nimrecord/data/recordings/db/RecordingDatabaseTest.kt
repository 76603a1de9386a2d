package com.evvirio.nimrecord.data.recordings.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** A file without Room's identity row makes Room check every table against the schema on open. */
    @Test fun opensAndPassesSchemaValidation() = runBlocking {
        Room.databaseBuilder(ctx, RecordingDatabase::class.java, "recordings.db").build().apply {
            recordingDao().count()
            close()
        }
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("recordings.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("DROP TABLE room_master_table") }
        val db = RecordingDatabase.get(ctx)
        assertSame(db, RecordingDatabase.get(ctx))
        assertEquals(0, db.recordingDao().count())
    }

    @Test fun recordingRowRoundTrips() = runBlocking {
        val dao = RecordingDatabase.get(ctx).recordingDao()
        val local = RecordingEntry("Call_A.m4a", localUri = "content://l/a", localSizeBytes = 10, lastModified = 5)
        dao.upsert(local)
        assertEquals(local, dao.get("Call_A.m4a"))
        val both = local.copy(driveUri = "content://d/a", driveSizeBytes = 11, durationSeconds = 42)
        dao.upsert(both)
        // The first import keeps rows already present and adds the new ones.
        dao.insertAll(listOf(RecordingEntry("Call_A.m4a"), RecordingEntry("Call_B.m4a", lastModified = 7)))
        assertEquals(setOf(both, RecordingEntry("Call_B.m4a", lastModified = 7)), dao.all().toSet())
        assertEquals(
            setOf(RecordingCopies("Call_A.m4a", "content://l/a", "content://d/a"), RecordingCopies("Call_B.m4a", null, null)),
            dao.observeCopies().first().toSet(),
        )
        dao.delete("Call_A.m4a")
        assertNull(dao.get("Call_A.m4a"))
        assertEquals(1, dao.count())
    }

    @Test fun mergePartsRoundTrip() = runBlocking {
        val dao = RecordingDatabase.get(ctx).mergePartDao()
        fun part(position: Int, name: String) =
            MergePartEntry("M.m4a", position, name, position * 100L, 100, position * 2000L, 2000, 77L + position, 10, 20)
        val parts = listOf(part(2, "B.m4a"), part(1, "A.m4a"), part(3, "A.m4a"))
        dao.insertAll(parts)
        assertEquals(parts.sortedBy { it.position }, dao.partsFor("M.m4a"))
        assertEquals(setOf("A.m4a", "B.m4a"), dao.allMergedNames().toSet())
        assertEquals(2, dao.allMergedNames().size)
        dao.deleteFor("M.m4a")
        assertEquals(emptyList<MergePartEntry>(), dao.partsFor("M.m4a"))
    }
}
