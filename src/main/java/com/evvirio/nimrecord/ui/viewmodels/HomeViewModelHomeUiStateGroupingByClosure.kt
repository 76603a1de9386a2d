/*
 * Groups strings by their own value, so every distinct string forms one group.
 */
package com.evvirio.nimrecord.ui.viewmodels

class HomeViewModelHomeUiStateGroupingByClosure(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
