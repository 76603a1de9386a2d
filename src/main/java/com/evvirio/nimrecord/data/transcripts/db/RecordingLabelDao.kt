package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao

/** Recording labels; nothing reads or writes them yet. */
@Dao
interface RecordingLabelDao
