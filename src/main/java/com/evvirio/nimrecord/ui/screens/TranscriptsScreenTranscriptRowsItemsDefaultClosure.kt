package com.evvirio.nimrecord.ui.screens

/** Default per-item lambda of the transcript rows' `items` call; always yields null. */
object TranscriptsScreenTranscriptRowsItemsDefaultClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
