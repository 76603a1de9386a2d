/*
 * Defines a closed set of three miss-report values, SILENT, EXCUSED and UNEXPLAINED.
 */
package com.evvirio.nimrecord.services.recording

enum class MissReport { SILENT, EXCUSED, UNEXPLAINED }
