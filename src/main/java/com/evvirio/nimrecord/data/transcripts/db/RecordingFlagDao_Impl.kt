package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST")
class RecordingFlagDao_Impl(
    private val __db: RoomDatabase,
) : RecordingFlagDao {
    private val __insertAdapterOfRecordingFlagEntry = object : EntityInsertAdapter<RecordingFlagEntry>() {
        override fun createQuery(): String = "INSERT OR IGNORE INTO `recording_flags` (`displayName`,`atMs`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, entity: RecordingFlagEntry) {
            statement.bindText(1, entity.displayName)
            statement.bindLong(2, entity.atMs)
        }
    }

    override suspend fun addAll(entries: List<RecordingFlagEntry>) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfRecordingFlagEntry.insert(_connection, entries)
        }
    }

    override suspend fun remove(displayName: String, atMs: Long) {
        val _sql: String = "DELETE FROM recording_flags WHERE displayName = ? AND atMs = ?"
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                _stmt.bindLong(2, atMs)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observeFor(displayName: String): Flow<List<Long>> {
        val _sql: String = "SELECT atMs FROM recording_flags WHERE displayName = ? ORDER BY atMs"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recording_flags"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getLong(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
