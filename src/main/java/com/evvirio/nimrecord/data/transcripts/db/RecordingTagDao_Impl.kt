package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST", "TooManyFunctions")
class RecordingTagDao_Impl(
    private val __db: RoomDatabase,
) : RecordingTagDao {
    private val __insertAdapterOfRecordingTagEntry = object : EntityInsertAdapter<RecordingTagEntry>() {
        override fun createQuery(): String = "INSERT OR IGNORE INTO `recording_tags` (`displayName`,`tag`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, entity: RecordingTagEntry) {
            statement.bindText(1, entity.displayName)
            statement.bindText(2, entity.tag)
        }
    }

    /** Reads the single text column of every row [_sql] returns, with [args] bound in order. */
    private fun __readStrings(_connection: SQLiteConnection, _sql: String, vararg args: String): List<String> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
            val _result: MutableList<String> = mutableListOf()
            while (_stmt.step()) {
                _result.add(_stmt.getText(0))
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    /** Runs the write [_sql] with [args] bound in order. */
    private suspend fun __execute(_sql: String, vararg args: String) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observeTagged(tag: String): Flow<List<String>> = createFlow(
        db = __db,
        inTransaction = false,
        tableNames = arrayOf("recording_tags"),
    ) { _connection ->
        __readStrings(_connection, "SELECT displayName FROM recording_tags WHERE tag = ?", tag)
    }

    override suspend fun add(entry: RecordingTagEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfRecordingTagEntry.insert(_connection, entry)
        }
    }

    override suspend fun remove(displayName: String, tag: String) {
        __execute("DELETE FROM recording_tags WHERE displayName = ? AND tag = ?", displayName, tag)
    }

    override suspend fun allTags(): List<String> = performSuspending(
        db = __db,
        isReadOnly = true,
        inTransaction = false,
    ) { _connection ->
        __readStrings(_connection, "SELECT DISTINCT tag FROM recording_tags ORDER BY tag COLLATE NOCASE")
    }

    override suspend fun tagsFor(displayName: String): List<String> = performSuspending(
        db = __db,
        isReadOnly = true,
        inTransaction = false,
    ) { _connection ->
        __readStrings(_connection, "SELECT tag FROM recording_tags WHERE displayName = ? ORDER BY tag COLLATE NOCASE", displayName)
    }

    override fun observeAll(): Flow<List<TagCount>> {
        val _sql: String = "SELECT tag AS tag, COUNT(*) AS count FROM recording_tags GROUP BY tag ORDER BY count DESC, tag COLLATE NOCASE"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recording_tags"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<TagCount> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(TagCount(_stmt.getText(0), _stmt.getLong(1).toInt()))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observeAllAssignments(): Flow<List<RecordingTagEntry>> {
        val _sql: String = "SELECT * FROM recording_tags"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recording_tags"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
                val _result: MutableList<RecordingTagEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(RecordingTagEntry(_stmt.getText(_columnIndexOfDisplayName), _stmt.getText(_columnIndexOfTag)))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observeFor(displayName: String): Flow<List<String>> = createFlow(
        db = __db,
        inTransaction = false,
        tableNames = arrayOf("recording_tags"),
    ) { _connection ->
        __readStrings(_connection, "SELECT tag FROM recording_tags WHERE displayName = ? ORDER BY tag COLLATE NOCASE", displayName)
    }

    override suspend fun deleteFor(displayName: String) {
        __execute("DELETE FROM recording_tags WHERE displayName = ?", displayName)
    }

    override suspend fun renameEverywhere(from: String, to: String) {
        __execute("UPDATE OR REPLACE recording_tags SET tag = ? WHERE tag = ?", to, from)
    }

    override suspend fun deleteEverywhere(tag: String) {
        __execute("DELETE FROM recording_tags WHERE tag = ?", tag)
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
