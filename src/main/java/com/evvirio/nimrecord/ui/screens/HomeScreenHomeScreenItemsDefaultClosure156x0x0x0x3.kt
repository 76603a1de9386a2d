/*
 * Maps a list index to its item's content type, which may be null; an out-of-range index throws.
 */
package com.evvirio.nimrecord.ui.screens

class HomeScreenHomeScreenItemsDefaultClosure156x0x0x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
