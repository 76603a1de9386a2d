/*
 * Orders map entries by value, largest first; entries with equal values compare as 0.
 */
package com.evvirio.nimrecord.ui.viewmodels

class HomeViewModelHomeUiStateCompareByDescendingClosure<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int =
        compareValues(b.value, a.value)
}
