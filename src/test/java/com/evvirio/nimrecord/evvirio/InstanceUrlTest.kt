package com.evvirio.nimrecord.evvirio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InstanceUrlTest {
    @Test fun normalizesToAnHttpsOriginAndRefusesTheRest() {
        assertEquals("https://evvirio.example.org", InstanceUrl.normalize("  evvirio.example.org/ "))
        assertEquals("https://evvirio.example.org:8443", InstanceUrl.normalize("HTTPS://Evvirio.Example.org:8443"))
        assertEquals("https://evvirio.example.org", InstanceUrl.normalize("https://evvirio.example.org:443/"))
        listOf("http://evvirio.example.org", "https://", "https://evvirio.example.org/app?x=1", "https://me@evvirio.example.org")
            .forEach { bad -> assertThrows(bad, IllegalArgumentException::class.java) { InstanceUrl.normalize(bad) } }
    }
}
