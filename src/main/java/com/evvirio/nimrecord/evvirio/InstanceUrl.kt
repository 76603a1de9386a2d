package com.evvirio.nimrecord.evvirio

import java.net.URI

/** Turns what the user typed as their instance's address into an HTTPS origin. */
object InstanceUrl {
    /** `https://host[:port]` for [input] (a bare host gets `https://`); throws unless it is an HTTPS origin. */
    fun normalize(input: String): String {
        val text = input.trim()
        val uri = URI.create(if ("://" in text) text else "https://$text")
        require(uri.scheme.equals("https", ignoreCase = true)) { "HTTPS is required" }
        val host = requireNotNull(uri.host) { "No host in $input" }
        require(uri.rawUserInfo == null && uri.rawPath.orEmpty().trimEnd('/').isEmpty() && uri.rawQuery == null && uri.rawFragment == null) {
            "Only the instance's origin is wanted, not $input"
        }
        return "https://" + host.lowercase() + if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
    }
}
