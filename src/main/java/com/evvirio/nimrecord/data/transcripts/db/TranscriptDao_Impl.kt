package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST", "TooManyFunctions")
class TranscriptDao_Impl(
    private val __db: RoomDatabase,
) : TranscriptDao {
    private val __upsertAdapterOfTranscriptEntry = EntityUpsertAdapter<TranscriptEntry>(
        object : EntityInsertAdapter<TranscriptEntry>() {
            override fun createQuery(): String = "INSERT INTO `transcripts` (`displayName`,`state`,`modelId`,`language`,`updatedAt`,`errorMessage`) VALUES (?,?,?,?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: TranscriptEntry) {
                __bindTranscriptEntry(statement, entity)
            }
        },
        object : EntityDeleteOrUpdateAdapter<TranscriptEntry>() {
            override fun createQuery(): String = "UPDATE `transcripts` SET `displayName` = ?,`state` = ?,`modelId` = ?,`language` = ?,`updatedAt` = ?,`errorMessage` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: TranscriptEntry) {
                __bindTranscriptEntry(statement, entity)
                statement.bindText(7, entity.displayName)
            }
        },
    )

    private val __insertAdapterOfTranscriptSegmentEntry = object : EntityInsertAdapter<TranscriptSegmentEntry>() {
        override fun createQuery(): String = "INSERT OR ABORT INTO `transcript_segments` (`id`,`displayName`,`startMs`,`endMs`,`text`,`speaker`) VALUES (nullif(?, 0),?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: TranscriptSegmentEntry) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.displayName)
            statement.bindLong(3, entity.startMs)
            statement.bindLong(4, entity.endMs)
            statement.bindText(5, entity.text)
            val _tmpSpeaker: String? = entity.speaker
            if (_tmpSpeaker == null) statement.bindNull(6) else statement.bindText(6, _tmpSpeaker)
        }
    }

    private fun __bindTranscriptEntry(statement: SQLiteStatement, entity: TranscriptEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, __TranscriptState_enumToString(entity.state))
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) statement.bindNull(3) else statement.bindText(3, _tmpModelId)
        val _tmpLanguage: String? = entity.language
        if (_tmpLanguage == null) statement.bindNull(4) else statement.bindText(4, _tmpLanguage)
        statement.bindLong(5, entity.updatedAt)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) statement.bindNull(6) else statement.bindText(6, _tmpErrorMessage)
    }

    /** Reads the row [_stmt] points at, with the columns of `SELECT * FROM transcripts`. */
    private fun __readTranscriptEntry(_stmt: SQLiteStatement): TranscriptEntry {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        return TranscriptEntry(
            displayName = _stmt.getText(_columnIndexOfDisplayName),
            state = __TranscriptState_stringToEnum(_stmt.getText(_columnIndexOfState)),
            modelId = if (_stmt.isNull(_columnIndexOfModelId)) null else _stmt.getText(_columnIndexOfModelId),
            language = if (_stmt.isNull(_columnIndexOfLanguage)) null else _stmt.getText(_columnIndexOfLanguage),
            updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
            errorMessage = if (_stmt.isNull(_columnIndexOfErrorMessage)) null else _stmt.getText(_columnIndexOfErrorMessage),
        )
    }

    override suspend fun findTranscript(displayName: String): TranscriptEntry? {
        val _sql: String = "SELECT * FROM transcripts WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                if (_stmt.step()) __readTranscriptEntry(_stmt) else null
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observe(displayName: String): Flow<TranscriptWithSegments?> {
        val _sql: String = "SELECT * FROM transcripts WHERE displayName = ?"
        return createFlow(
            db = __db,
            inTransaction = true,
            tableNames = arrayOf("transcript_segments", "transcripts"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                if (_stmt.step()) {
                    val _tmpTranscript: TranscriptEntry = __readTranscriptEntry(_stmt)
                    TranscriptWithSegments(
                        transcript = _tmpTranscript,
                        segments = __fetchRelationshiptranscriptSegmentsAsTranscriptSegmentEntry(_connection, _tmpTranscript.displayName),
                    )
                } else {
                    null
                }
            } finally {
                _stmt.close()
            }
        }
    }

    override fun observeAll(): Flow<List<TranscriptEntry>> {
        val _sql: String = "SELECT * FROM transcripts ORDER BY updatedAt DESC"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("transcripts"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<TranscriptEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(__readTranscriptEntry(_stmt))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun upsert(entry: TranscriptEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfTranscriptEntry.upsert(_connection, entry)
        }
    }

    override suspend fun insertSegments(segments: List<TranscriptSegmentEntry>) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfTranscriptSegmentEntry.insert(_connection, segments)
        }
    }

    override suspend fun deleteSegments(displayName: String) {
        __deleteWhereDisplayName("DELETE FROM transcript_segments WHERE displayName = ?", displayName)
    }

    override suspend fun delete(displayName: String) {
        __deleteWhereDisplayName("DELETE FROM transcripts WHERE displayName = ?", displayName)
    }

    private suspend fun __deleteWhereDisplayName(_sql: String, displayName: String) {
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

    override suspend fun searchSegments(query: String): List<TranscriptSearchHit> {
        val _sql: String = """
        SELECT s.displayName AS displayName, s.startMs AS startMs, s.text AS snippet
        FROM transcript_segments AS s
        JOIN transcript_segments_fts AS f ON f.docid = s.rowid
        WHERE transcript_segments_fts MATCH ? ORDER BY s.displayName, s.startMs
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

    /** The @Relation of [TranscriptWithSegments]: the segments of one transcript, by rowid. */
    private fun __fetchRelationshiptranscriptSegmentsAsTranscriptSegmentEntry(
        _connection: SQLiteConnection,
        _key: String,
    ): List<TranscriptSegmentEntry> {
        val _sql: String = "SELECT `id`,`displayName`,`startMs`,`endMs`,`text`,`speaker` FROM `transcript_segments` WHERE `displayName` = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.bindText(1, _key)
            val _result: MutableList<TranscriptSegmentEntry> = mutableListOf()
            while (_stmt.step()) {
                _result.add(
                    TranscriptSegmentEntry(
                        id = _stmt.getLong(0),
                        displayName = _stmt.getText(1),
                        startMs = _stmt.getLong(2),
                        endMs = _stmt.getLong(3),
                        text = _stmt.getText(4),
                        speaker = if (_stmt.isNull(5)) null else _stmt.getText(5),
                    ),
                )
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    private fun __TranscriptState_enumToString(_value: TranscriptState): String = when (_value) {
        TranscriptState.QUEUED -> "QUEUED"
        TranscriptState.RUNNING -> "RUNNING"
        TranscriptState.DONE -> "DONE"
        TranscriptState.FAILED -> "FAILED"
    }

    private fun __TranscriptState_stringToEnum(_value: String): TranscriptState = when (_value) {
        "QUEUED" -> TranscriptState.QUEUED
        "RUNNING" -> TranscriptState.RUNNING
        "DONE" -> TranscriptState.DONE
        "FAILED" -> TranscriptState.FAILED
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
