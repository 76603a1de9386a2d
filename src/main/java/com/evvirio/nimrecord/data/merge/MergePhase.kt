package com.evvirio.nimrecord.data.merge

/**
 * The phases a merge goes through.
 */

enum class MergePhase { DOWNLOADING, MERGING, DELETING_TEMP, COMPLETED }
