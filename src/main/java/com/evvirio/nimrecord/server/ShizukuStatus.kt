/*
 * Reduces three Shizuku checks to a single status, ranked from READY down to NOT_INSTALLED.
 */
package com.evvirio.nimrecord.server

enum class ShizukuStatus {
    NOT_INSTALLED,
    NOT_RUNNING,
    NO_PERMISSION,
    READY;

    companion object {
        fun of(isRunning: Boolean, hasPermission: Boolean, isInstalled: Boolean): ShizukuStatus = when {
            isRunning && hasPermission -> READY
            // When running, isInstalled is not consulted.
            isRunning -> NO_PERMISSION
            isInstalled -> NOT_RUNNING
            else -> NOT_INSTALLED
        }
    }
}
