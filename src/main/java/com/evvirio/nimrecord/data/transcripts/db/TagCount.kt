package com.evvirio.nimrecord.data.transcripts.db

/** A tag and how many recordings carry it. */
data class TagCount(
    val tag: String,
    val count: Int,
)
