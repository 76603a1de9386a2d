package com.evvirio.nimrecord.system.storage

import com.evvirio.nimrecord.system.storage.StorageCapPolicy.Candidate
import org.junit.Assert.assertEquals
import org.junit.Test

class StorageCapPolicyTest {
    private fun c(name: String, size: Long, modified: Long, fav: Boolean = false, imported: Boolean = false) =
        Candidate(name, size, modified, fav, imported)

    @Test fun nothingEvictedWhenUnlimitedOrWithinCap() {
        val files = listOf(c("a", 100, 1), c("b", 100, 2))
        assertEquals(emptyList<String>(), StorageCapPolicy.selectForEviction(files, 0))
        assertEquals(emptyList<String>(), StorageCapPolicy.selectForEviction(files, 200))
    }

    @Test fun evictsOldestFirstWithNameTieBreakUntilWithinCap() {
        val files = listOf(c("a", 100, 300), c("c2", 100, 200), c("b", 100, 100), c("c1", 100, 200))
        assertEquals(listOf("b", "c1"), StorageCapPolicy.selectForEviction(files, 250))
    }

    @Test fun protectedAndEmptyFilesAreNeverSelectedEvenIfCapStaysExceeded() {
        val files = listOf(c("fav", 500, 1, fav = true), c("imp", 500, 2, imported = true), c("zero", 0, 0), c("plain", 100, 5))
        assertEquals(listOf("plain"), StorageCapPolicy.selectForEviction(files, 100))
    }
}
