package com.evvirio.nimrecord.data.recordings.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST")
class MergePartDao_Impl(
    private val __db: RoomDatabase,
) : MergePartDao {
    private val __insertAdapterOfMergePartEntry = object : EntityInsertAdapter<MergePartEntry>() {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `merge_parts` (`mergedName`,`position`,`partName`,`frameStart`,`frameCount`,`startTimeUs`,`durationUs`,`originalLastModified`,`encoderDelayUs`,`encoderPaddingUs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MergePartEntry) {
            statement.bindText(1, entity.mergedName)
            statement.bindLong(2, entity.position.toLong())
            statement.bindText(3, entity.sourceDisplayName)
            statement.bindLong(4, entity.frameStart)
            statement.bindLong(5, entity.frameCount)
            statement.bindLong(6, entity.startTimeUs)
            statement.bindLong(7, entity.durationUs)
            statement.bindLong(8, entity.sourceLastModified)
            statement.bindLong(9, entity.encoderDelayUs)
            statement.bindLong(10, entity.encoderPaddingUs)
        }
    }

    override suspend fun insertAll(parts: List<MergePartEntry>) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __insertAdapterOfMergePartEntry.insert(_connection, parts)
        }
    }

    override suspend fun partsFor(mergedName: String): List<MergePartEntry> {
        val _sql: String = "SELECT * FROM merge_parts WHERE mergedName = ? ORDER BY position"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, mergedName)
                val _columnIndexOfMergedName: Int = getColumnIndexOrThrow(_stmt, "mergedName")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfSourceDisplayName: Int = getColumnIndexOrThrow(_stmt, "partName")
                val _columnIndexOfFrameStart: Int = getColumnIndexOrThrow(_stmt, "frameStart")
                val _columnIndexOfFrameCount: Int = getColumnIndexOrThrow(_stmt, "frameCount")
                val _columnIndexOfStartTimeUs: Int = getColumnIndexOrThrow(_stmt, "startTimeUs")
                val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
                val _columnIndexOfSourceLastModified: Int = getColumnIndexOrThrow(_stmt, "originalLastModified")
                val _columnIndexOfEncoderDelayUs: Int = getColumnIndexOrThrow(_stmt, "encoderDelayUs")
                val _columnIndexOfEncoderPaddingUs: Int = getColumnIndexOrThrow(_stmt, "encoderPaddingUs")
                val _result: MutableList<MergePartEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(
                        MergePartEntry(
                            mergedName = _stmt.getText(_columnIndexOfMergedName),
                            position = _stmt.getLong(_columnIndexOfPosition).toInt(),
                            sourceDisplayName = _stmt.getText(_columnIndexOfSourceDisplayName),
                            frameStart = _stmt.getLong(_columnIndexOfFrameStart),
                            frameCount = _stmt.getLong(_columnIndexOfFrameCount),
                            startTimeUs = _stmt.getLong(_columnIndexOfStartTimeUs),
                            durationUs = _stmt.getLong(_columnIndexOfDurationUs),
                            sourceLastModified = _stmt.getLong(_columnIndexOfSourceLastModified),
                            encoderDelayUs = _stmt.getLong(_columnIndexOfEncoderDelayUs),
                            encoderPaddingUs = _stmt.getLong(_columnIndexOfEncoderPaddingUs),
                        ),
                    )
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun deleteFor(mergedName: String) {
        val _sql: String = "DELETE FROM merge_parts WHERE mergedName = ?"
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, mergedName)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun allMergedNames(): List<String> {
        val _sql: String = "SELECT DISTINCT partName FROM merge_parts"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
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

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
