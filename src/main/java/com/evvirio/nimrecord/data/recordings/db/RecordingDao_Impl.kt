package com.evvirio.nimrecord.data.recordings.db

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
class RecordingDao_Impl(
    private val __db: RoomDatabase,
) : RecordingDao {
    private val __insertAdapterOfRecordingEntry = object : EntityInsertAdapter<RecordingEntry>() {
        override fun createQuery(): String = "INSERT OR IGNORE INTO `recordings` (`displayName`,`localUri`,`driveUri`,`localSizeBytes`,`driveSizeBytes`,`lastModified`,`durationSeconds`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: RecordingEntry) {
            __bindRecordingEntry(statement, entity)
        }
    }

    private val __upsertAdapterOfRecordingEntry = EntityUpsertAdapter<RecordingEntry>(
        object : EntityInsertAdapter<RecordingEntry>() {
            override fun createQuery(): String = "INSERT INTO `recordings` (`displayName`,`localUri`,`driveUri`,`localSizeBytes`,`driveSizeBytes`,`lastModified`,`durationSeconds`) VALUES (?,?,?,?,?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: RecordingEntry) {
                __bindRecordingEntry(statement, entity)
            }
        },
        object : EntityDeleteOrUpdateAdapter<RecordingEntry>() {
            override fun createQuery(): String = "UPDATE `recordings` SET `displayName` = ?,`localUri` = ?,`driveUri` = ?,`localSizeBytes` = ?,`driveSizeBytes` = ?,`lastModified` = ?,`durationSeconds` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: RecordingEntry) {
                __bindRecordingEntry(statement, entity)
                statement.bindText(8, entity.displayName)
            }
        },
    )

    private fun __bindRecordingEntry(statement: SQLiteStatement, entity: RecordingEntry) {
        statement.bindText(1, entity.displayName)
        val _tmpLocalUri: String? = entity.localUri
        if (_tmpLocalUri == null) statement.bindNull(2) else statement.bindText(2, _tmpLocalUri)
        val _tmpDriveUri: String? = entity.driveUri
        if (_tmpDriveUri == null) statement.bindNull(3) else statement.bindText(3, _tmpDriveUri)
        val _tmpLocalSizeBytes: Long? = entity.localSizeBytes
        if (_tmpLocalSizeBytes == null) statement.bindNull(4) else statement.bindLong(4, _tmpLocalSizeBytes)
        val _tmpDriveSizeBytes: Long? = entity.driveSizeBytes
        if (_tmpDriveSizeBytes == null) statement.bindNull(5) else statement.bindLong(5, _tmpDriveSizeBytes)
        statement.bindLong(6, entity.lastModified)
        val _tmpDurationSeconds: Long? = entity.durationSeconds
        if (_tmpDurationSeconds == null) statement.bindNull(7) else statement.bindLong(7, _tmpDurationSeconds)
    }

    /** Reads the row [_stmt] points at, with the columns of `SELECT *`. */
    private fun __readRecordingEntry(_stmt: SQLiteStatement): RecordingEntry {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfDriveUri: Int = getColumnIndexOrThrow(_stmt, "driveUri")
        val _columnIndexOfLocalSizeBytes: Int = getColumnIndexOrThrow(_stmt, "localSizeBytes")
        val _columnIndexOfDriveSizeBytes: Int = getColumnIndexOrThrow(_stmt, "driveSizeBytes")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        return RecordingEntry(
            displayName = _stmt.getText(_columnIndexOfDisplayName),
            localUri = if (_stmt.isNull(_columnIndexOfLocalUri)) null else _stmt.getText(_columnIndexOfLocalUri),
            driveUri = if (_stmt.isNull(_columnIndexOfDriveUri)) null else _stmt.getText(_columnIndexOfDriveUri),
            localSizeBytes = if (_stmt.isNull(_columnIndexOfLocalSizeBytes)) null else _stmt.getLong(_columnIndexOfLocalSizeBytes),
            driveSizeBytes = if (_stmt.isNull(_columnIndexOfDriveSizeBytes)) null else _stmt.getLong(_columnIndexOfDriveSizeBytes),
            lastModified = _stmt.getLong(_columnIndexOfLastModified),
            durationSeconds = if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds),
        )
    }

    override suspend fun all(): List<RecordingEntry> {
        val _sql: String = "SELECT * FROM recordings"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<RecordingEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(__readRecordingEntry(_stmt))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun get(displayName: String): RecordingEntry? {
        val _sql: String = "SELECT * FROM recordings WHERE displayName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, displayName)
                if (_stmt.step()) __readRecordingEntry(_stmt) else null
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun withCopy(uri: String): List<RecordingEntry> {
        val _sql: String = "SELECT * FROM recordings WHERE localUri = ? OR driveUri = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, uri)
                _stmt.bindText(2, uri)
                val _result: MutableList<RecordingEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(__readRecordingEntry(_stmt))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun count(): Int {
        val _sql: String = "SELECT COUNT(*) FROM recordings"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun upsert(entry: RecordingEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfRecordingEntry.upsert(_connection, entry)
        }
    }

    override suspend fun insertAll(entries: List<RecordingEntry>) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfRecordingEntry.insert(_connection, entries)
        }
    }

    override suspend fun delete(displayName: String) {
        val _sql: String = "DELETE FROM recordings WHERE displayName = ?"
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

    override fun observeCopies(): Flow<List<RecordingCopies>> {
        val _sql: String = "SELECT displayName, localUri, driveUri FROM recordings"
        return createFlow(
            db = __db,
            inTransaction = false,
            tableNames = arrayOf("recordings"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<RecordingCopies> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(
                        RecordingCopies(
                            displayName = _stmt.getText(0),
                            localUri = if (_stmt.isNull(1)) null else _stmt.getText(1),
                            driveUri = if (_stmt.isNull(2)) null else _stmt.getText(2),
                        ),
                    )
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
