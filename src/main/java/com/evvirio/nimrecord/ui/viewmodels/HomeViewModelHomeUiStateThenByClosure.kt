/*
 * Adds a key-based tiebreak after a previous entry comparator.
 */
package com.evvirio.nimrecord.ui.viewmodels

class HomeViewModelHomeUiStateThenByClosure<V>(
    private val previous: Comparator<Map.Entry<String, V>>,
    private val comparator: Comparator<String>,
) : Comparator<Map.Entry<String, V>> {
    override fun compare(a: Map.Entry<String, V>, b: Map.Entry<String, V>): Int {
        val before = previous.compare(a, b)
        // For example, entries that previous treats as tied at value 3 are then ordered by their
        // keys.
        return if (before != 0) before else comparator.compare(a.key, b.key)
    }
}
