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

@Suppress("ktlint", "detekt", "UNCHECKED_CAST")
class CallSummaryDao_Impl(
    private val __db: RoomDatabase,
) : CallSummaryDao {
    private val __upsertAdapterOfCallSummaryEntry = EntityUpsertAdapter<CallSummaryEntry>(
        object : EntityInsertAdapter<CallSummaryEntry>() {
            override fun createQuery(): String = "INSERT INTO `call_summaries` (`displayName`,`document`,`model`,`createdAt`,`searchText`) VALUES (?,?,?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
                __bindCallSummaryEntry(statement, entity)
            }
        },
        object : EntityDeleteOrUpdateAdapter<CallSummaryEntry>() {
            override fun createQuery(): String = "UPDATE `call_summaries` SET `displayName` = ?,`document` = ?,`model` = ?,`createdAt` = ?,`searchText` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
                __bindCallSummaryEntry(statement, entity)
                statement.bindText(6, entity.displayName)
            }
        },
    )

    private fun __bindCallSummaryEntry(statement: SQLiteStatement, entity: CallSummaryEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.document)
        statement.bindText(3, entity.model)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.searchText)
    }

    /** Runs `SELECT * FROM call_summaries WHERE displayName = ?` on [_stmt] and reads its row, if any. */
    private fun __readCallSummaryEntry(_stmt: SQLiteStatement, displayName: String): CallSummaryEntry? {
        _stmt.bindText(1, displayName)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocument: Int = getColumnIndexOrThrow(_stmt, "document")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        if (!_stmt.step()) return null
        return CallSummaryEntry(
            displayName = _stmt.getText(_columnIndexOfDisplayName),
            document = _stmt.getText(_columnIndexOfDocument),
            model = _stmt.getText(_columnIndexOfModel),
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            searchText = _stmt.getText(_columnIndexOfSearchText),
        )
    }

    override suspend fun summary(displayName: String): CallSummaryEntry? {
        val _sql: String = "SELECT * FROM call_summaries WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                __readCallSummaryEntry(_stmt, displayName)
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observe(displayName: String): Flow<CallSummaryEntry?> {
        val _sql: String = "SELECT * FROM call_summaries WHERE displayName = ?"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("call_summaries"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                __readCallSummaryEntry(_stmt, displayName)
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun upsert(entry: CallSummaryEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfCallSummaryEntry.upsert(_connection, entry)
        }
    }

    override suspend fun delete(displayName: String) {
        val _sql: String = "DELETE FROM call_summaries WHERE displayName = ?"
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

    override suspend fun searchSummaries(query: String): List<TranscriptSearchHit> {
        val _sql: String = """
        SELECT c.displayName AS displayName, 0 AS startMs, c.searchText AS snippet
        FROM call_summaries AS c
        JOIN call_summaries_fts AS f ON f.docid = c.rowid
        WHERE call_summaries_fts MATCH ?
        """
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, query)
                val _result: MutableList<TranscriptSearchHit> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(TranscriptSearchHit(_stmt.getText(0), _stmt.getLong(1), _stmt.getText(2)))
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
