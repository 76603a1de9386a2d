/*
 * Holds a linked instance's origin, token and generation, compared by value.
 */
package com.evvirio.nimrecord.evvirio

data class InstanceConnection(
    val origin: String,
    val token: String,
    val generation: String,
)
