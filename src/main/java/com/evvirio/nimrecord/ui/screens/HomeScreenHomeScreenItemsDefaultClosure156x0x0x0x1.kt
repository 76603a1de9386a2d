/*
 * Item-to-value function that returns null for every item, whatever its type.
 */
package com.evvirio.nimrecord.ui.screens

object HomeScreenHomeScreenItemsDefaultClosure156x0x0x0x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
