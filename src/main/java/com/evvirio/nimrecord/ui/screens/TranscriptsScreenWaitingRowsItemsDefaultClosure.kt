package com.evvirio.nimrecord.ui.screens

/** Default per-item lambda of the waiting rows' `items` call; always yields null. */
object TranscriptsScreenWaitingRowsItemsDefaultClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
