/*
 * Two outcomes for an existing cloud file: complete, or partial when its size differs from the
 * source.
 */
package com.evvirio.nimrecord.system.storage

enum class ExistingCopyVerdict { COMPLETE, PARTIAL }
