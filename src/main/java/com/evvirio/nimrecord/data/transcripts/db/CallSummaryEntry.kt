package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored summary of a call: the summary [document], the [model] that wrote it,
 * and its plain [searchText] for full-text search.
 */
@Entity(tableName = "call_summaries")
data class CallSummaryEntry(
    @PrimaryKey val displayName: String,
    val document: String,
    val model: String,
    val createdAt: Long,
    val searchText: String,
)
