/*
 * Maps a list index to the key computed for the item at that index; an index outside the list
 * throws.
 */
package com.evvirio.nimrecord.ui.screens

class HomeScreenHomeScreenItemsDefaultClosure156x0x0x0x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
