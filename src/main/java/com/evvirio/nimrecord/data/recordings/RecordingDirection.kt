package com.evvirio.nimrecord.data.recordings

/** Which way a call went. */
enum class RecordingDirection { INCOMING, OUTGOING }
