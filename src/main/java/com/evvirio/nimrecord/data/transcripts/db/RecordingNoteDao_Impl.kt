/*
 * Stores and reads per-recording notes and waveform peak strings in SQLite through Room, with one
 * row per display name in each of two tables. Writes go through two upsert adapters. Each adapter
 * inserts a row and, when that display name already exists, updates the row instead; every write
 * runs in its own transaction. Reads either run once on a read-only connection or, for
 * observeNote, run as a Flow that repeats the query whenever recording_notes changes. Note search
 * joins the notes table with its full-text index and returns hits that all start at zero
 * milliseconds.
 */
package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST", "TooManyFunctions")
class RecordingNoteDao_Impl(
    private val __db: RoomDatabase,
) : RecordingNoteDao {
    /**
     * Upsert for notes: Room first runs the insert adapter, and if the insert hits a uniqueness
     * conflict on the key, it runs the update adapter with the same entity.
     */
    private val __upsertAdapterOfRecordingNoteEntry = EntityUpsertAdapter<RecordingNoteEntry>(
        object : EntityInsertAdapter<RecordingNoteEntry>() {
            override fun createQuery(): String = "INSERT INTO `recording_notes` (`displayName`,`text`,`updatedAt`) VALUES (?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: RecordingNoteEntry) {
                statement.bindText(1, entity.displayName)
                statement.bindText(2, entity.text)
                statement.bindLong(3, entity.updatedAt)
            }
        },
        object : EntityDeleteOrUpdateAdapter<RecordingNoteEntry>() {
            // The WHERE clause matches on displayName, and the SET clause writes displayName back
            // to the same value. An update therefore rewrites text and updatedAt but can never
            // move a note to a different key.
            override fun createQuery(): String = "UPDATE `recording_notes` SET `displayName` = ?,`text` = ?,`updatedAt` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: RecordingNoteEntry) {
                statement.bindText(1, entity.displayName)
                statement.bindText(2, entity.text)
                statement.bindLong(3, entity.updatedAt)
                // Index 4 feeds the WHERE clause. It takes the same displayName as index 1, so
                // both must stay in step if the key column changes.
                statement.bindText(4, entity.displayName)
            }
        },
    )

    /**
     * Same insert-then-update upsert as for notes, applied to recording_waveforms; peaks is bound
     * as text.
     */
    private val __upsertAdapterOfRecordingWaveformEntry = EntityUpsertAdapter<RecordingWaveformEntry>(
        object : EntityInsertAdapter<RecordingWaveformEntry>() {
            override fun createQuery(): String = "INSERT INTO `recording_waveforms` (`displayName`,`peaks`,`updatedAt`) VALUES (?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: RecordingWaveformEntry) {
                statement.bindText(1, entity.displayName)
                statement.bindText(2, entity.peaks)
                statement.bindLong(3, entity.updatedAt)
            }
        },
        object : EntityDeleteOrUpdateAdapter<RecordingWaveformEntry>() {
            override fun createQuery(): String = "UPDATE `recording_waveforms` SET `displayName` = ?,`peaks` = ?,`updatedAt` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: RecordingWaveformEntry) {
                statement.bindText(1, entity.displayName)
                statement.bindText(2, entity.peaks)
                statement.bindLong(3, entity.updatedAt)
                statement.bindText(4, entity.displayName)
            }
        },
    )

    /**
     * Runs in a write transaction, so the insert attempt and any fallback update commit together
     * or not at all.
     */
    override suspend fun upsertNote(entry: RecordingNoteEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfRecordingNoteEntry.upsert(_connection, entry)
        }
    }

    override suspend fun upsertWaveform(entry: RecordingWaveformEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfRecordingWaveformEntry.upsert(_connection, entry)
        }
    }

    /**
     * The Flow re-runs the query each time Room reports a change to recording_notes, including
     * changes to other rows. It emits null while no note exists for displayName.
     */
    override fun observeNote(displayName: String): Flow<RecordingNoteEntry?> {
        val _sql: String = "SELECT * FROM recording_notes WHERE displayName = ?"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recording_notes"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // SQLite bind positions start at 1, so the single placeholder is position 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, displayName)
                // SELECT * gives no fixed column order, so each column position is looked up by
                // name; a missing column throws here before any row is read.
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: RecordingNoteEntry?
                if (_stmt.step()) {
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _result = RecordingNoteEntry(
                        displayName = _tmpDisplayName,
                        text = _tmpText,
                        updatedAt = _tmpUpdatedAt,
                    )
                } else {
                    _result = null
                }
                _result
            } finally {
                // The statement is closed in finally, so it is released even when a column lookup
                // or read throws.
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeNote: it runs the same query once on a read-only connection, with
     * the same null result when no row matches.
     */
    override suspend fun note(displayName: String): RecordingNoteEntry? {
        val _sql: String = "SELECT * FROM recording_notes WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, displayName)
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: RecordingNoteEntry?
                if (_stmt.step()) {
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _result = RecordingNoteEntry(
                        displayName = _tmpDisplayName,
                        text = _tmpText,
                        updatedAt = _tmpUpdatedAt,
                    )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun searchNotes(query: String): List<TranscriptSearchHit> {
        // The full-text table's docid is joined to the note's rowid, so each full-text match maps
        // back to its note. The query string is passed unchanged as a MATCH expression. startMs is
        // the literal 0 because a note has no position in time.
        val _sql: String = """
        SELECT n.displayName AS displayName, 0 AS startMs, n.text AS snippet
        FROM recording_notes AS n
        JOIN recording_notes_fts AS f ON f.docid = n.rowid
        WHERE recording_notes_fts MATCH ?
        """
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, query)
                // These positions can be fixed rather than looked up because the SELECT names its
                // three columns in this order.
                val _columnIndexOfDisplayName: Int = 0
                val _columnIndexOfStartMs: Int = 1
                val _columnIndexOfSnippet: Int = 2
                // The list stays empty when nothing matches, so the method returns an empty list
                // rather than null.
                val _result: MutableList<TranscriptSearchHit> = mutableListOf()
                while (_stmt.step()) {
                    val _item: TranscriptSearchHit
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpStartMs: Long
                    _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
                    val _tmpSnippet: String
                    _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
                    // The constructor arguments are positional, so their order must follow
                    // TranscriptSearchHit's parameter order.
                    _item = TranscriptSearchHit(_tmpDisplayName,_tmpStartMs,_tmpSnippet)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns null both when no row exists and when the stored peaks value is SQL NULL; callers
     * cannot tell the two cases apart.
     */
    override suspend fun waveform(displayName: String): String? {
        val _sql: String = "SELECT peaks FROM recording_waveforms WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, displayName)
                val _result: String?
                if (_stmt.step()) {
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deleting a display name that has no note changes nothing and does not throw.
     */
    override suspend fun deleteNote(displayName: String) {
        val _sql: String = "DELETE FROM recording_notes WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, displayName)
                // A single step runs the DELETE, which returns no rows to read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes only the waveform row; any note for the same display name is left in place.
     */
    override suspend fun deleteWaveform(displayName: String) {
        val _sql: String = "DELETE FROM recording_waveforms WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, displayName)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Neither entity uses type converters, so the list is empty.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
