package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNCHECKED_CAST")
class SpeakerTurnsDao_Impl(
    private val __db: RoomDatabase,
) : SpeakerTurnsDao {
    private val __upsertAdapterOfSpeakerTurnsEntry = EntityUpsertAdapter<SpeakerTurnsEntry>(
        object : EntityInsertAdapter<SpeakerTurnsEntry>() {
            override fun createQuery(): String = "INSERT INTO `speaker_turns` (`displayName`,`turns`,`outgoing`,`observedMap`,`updatedAt`) VALUES (?,?,?,?,?)"

            override fun bind(statement: SQLiteStatement, entity: SpeakerTurnsEntry) {
                __bindSpeakerTurnsEntry(statement, entity)
            }
        },
        object : EntityDeleteOrUpdateAdapter<SpeakerTurnsEntry>() {
            override fun createQuery(): String = "UPDATE `speaker_turns` SET `displayName` = ?,`turns` = ?,`outgoing` = ?,`observedMap` = ?,`updatedAt` = ? WHERE `displayName` = ?"

            override fun bind(statement: SQLiteStatement, entity: SpeakerTurnsEntry) {
                __bindSpeakerTurnsEntry(statement, entity)
                statement.bindText(6, entity.displayName)
            }
        },
    )

    private fun __bindSpeakerTurnsEntry(statement: SQLiteStatement, entity: SpeakerTurnsEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.turns)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.observedMap)
        statement.bindLong(5, entity.updatedAt)
    }

    /** Runs [_sql] (a `SELECT *` over speaker_turns) with one bound argument and reads every row. */
    private suspend fun __query(_sql: String, bind: (SQLiteStatement) -> Unit): List<SpeakerTurnsEntry> {
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                bind(_stmt)
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfTurns: Int = getColumnIndexOrThrow(_stmt, "turns")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfObservedMap: Int = getColumnIndexOrThrow(_stmt, "observedMap")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<SpeakerTurnsEntry> = mutableListOf()
                while (_stmt.step()) {
                    _result.add(
                        SpeakerTurnsEntry(
                            displayName = _stmt.getText(_columnIndexOfDisplayName),
                            turns = _stmt.getText(_columnIndexOfTurns),
                            outgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0,
                            observedMap = _stmt.getText(_columnIndexOfObservedMap),
                            updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt),
                        ),
                    )
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun upsert(entry: SpeakerTurnsEntry) {
        return performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            __upsertAdapterOfSpeakerTurnsEntry.upsert(_connection, entry)
        }
    }

    override suspend fun turnsFor(displayName: String): SpeakerTurnsEntry? =
        __query("SELECT * FROM speaker_turns WHERE displayName = ? LIMIT 1") { it.bindText(1, displayName) }.firstOrNull()

    override suspend fun recentObservations(limit: Int): List<SpeakerTurnsEntry> =
        __query("SELECT * FROM speaker_turns ORDER BY updatedAt DESC LIMIT ?") { it.bindLong(1, limit.toLong()) }

    override suspend fun recentOutgoing(limit: Int): List<SpeakerTurnsEntry> =
        __query("SELECT * FROM speaker_turns WHERE outgoing = 1 ORDER BY updatedAt DESC LIMIT ?") { it.bindLong(1, limit.toLong()) }

    override suspend fun deleteFor(displayName: String) {
        val _sql: String = "DELETE FROM speaker_turns WHERE displayName = ?"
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
