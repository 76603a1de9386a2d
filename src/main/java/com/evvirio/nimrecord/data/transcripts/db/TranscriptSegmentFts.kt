package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/** Full-text index over [TranscriptSegmentEntry.text]. */
@Fts4(contentEntity = TranscriptSegmentEntry::class, tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "transcript_segments_fts")
data class TranscriptSegmentFts(val text: String)
