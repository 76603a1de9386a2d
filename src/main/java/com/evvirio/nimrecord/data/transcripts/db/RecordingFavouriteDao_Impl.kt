package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST")
class RecordingFavouriteDao_Impl(
    private val __db: RoomDatabase,
) : RecordingFavouriteDao {
    private val __insertAdapterOfRecordingFavouriteEntry = object : EntityInsertAdapter<RecordingFavouriteEntry>() {
        override fun createQuery(): String = "INSERT OR IGNORE INTO `recording_favourites` (`displayName`) VALUES (?)"

        override fun bind(statement: SQLiteStatement, entity: RecordingFavouriteEntry) {
            statement.bindText(1, entity.displayName)
        }
    }

    override fun observeAll(): Flow<List<String>> {
        val _sql: String = "SELECT displayName FROM recording_favourites"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recording_favourites"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun add(entry: RecordingFavouriteEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfRecordingFavouriteEntry.insert(_connection, entry)
        }
    }

    override suspend fun remove(displayName: String) {
        val _sql: String = "DELETE FROM recording_favourites WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
