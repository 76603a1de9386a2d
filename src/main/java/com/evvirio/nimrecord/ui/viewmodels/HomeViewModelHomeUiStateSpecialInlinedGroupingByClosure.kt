package com.evvirio.nimrecord.ui.viewmodels

class HomeViewModelHomeUiStateSpecialInlinedGroupingByClosure(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
