package com.evvirio.nimrecord.ui.screens

import com.evvirio.nimrecord.ui.navigation.HomeSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsGroupsTest {
    private val narrow = listOf(SettingsScope.RECORDINGS, SettingsScope.TRANSCRIPTS, SettingsScope.SUMMARIES)

    @Test fun tabsSplitTheGroupsAndTheHubShowsEachGroupOnce() {
        val all = SettingsGroups.forScope(SettingsScope.ALL)
        assertEquals(SettingsGroup.entries.toSet(), all.toSet())
        assertEquals(all.size, all.distinct().size)
        val inTabs = narrow.flatMap { SettingsGroups.forScope(it) }
        assertEquals("a group shows on two tabs", inTabs.size, inTabs.distinct().size)
        assertEquals(all - setOf(SettingsGroup.APP, SettingsGroup.HELP_AND_ABOUT), inTabs)
    }

    @Test fun eachHomeSectionOpensItsOwnScope() {
        assertEquals(
            mapOf(
                HomeSection.Hub to SettingsScope.ALL,
                HomeSection.Recordings to SettingsScope.RECORDINGS,
                HomeSection.Transcripts to SettingsScope.TRANSCRIPTS,
                HomeSection.Summaries to SettingsScope.SUMMARIES,
            ),
            HomeSection.entries.associateWith { SettingsGroups.scopeFor(it) },
        )
    }

    @Test fun everyRowAndSettingKeyBelongsToExactlyOneGroup() {
        for (owner in listOf(SettingsGroups::rowsOf, SettingsGroups::settingKeysOf)) {
            val perGroup = SettingsGroup.entries.map(owner)
            assertTrue("a group without entries", perGroup.none { it.isEmpty() })
            val flat = perGroup.flatten()
            assertEquals("shared: ${flat.groupBy { it }.filterValues { it.size > 1 }.keys}", flat.size, flat.toSet().size)
        }
    }

    @Test fun savedGroupKeyRestoresItsGroupAndUnknownKeysRestoreNothing() {
        SettingsGroup.entries.forEach { assertEquals(it, SettingsGroup.fromKey(it.key)) }
        assertNull(SettingsGroup.fromKey("group_removed_long_ago"))
        assertNull(SettingsGroup.fromKey(null))
    }
}
