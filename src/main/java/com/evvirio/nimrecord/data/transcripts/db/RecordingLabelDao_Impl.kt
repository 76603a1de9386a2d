package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "UNUSED_PARAMETER")
class RecordingLabelDao_Impl(
    __db: RoomDatabase,
) : RecordingLabelDao {
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
