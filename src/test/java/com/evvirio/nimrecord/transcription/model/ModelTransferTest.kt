package com.evvirio.nimrecord.transcription.model

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules imports and downloads rest on: what a size says, where a copy stops, and the room a model needs. */
class ModelTransferTest {
    private val catalogue = ModelTransfer.catalogue()

    @Test fun aSizeMatchesNamesAnotherModelOrIsWrongAndAnUnknownOnePasses() {
        val model = TranscriptionModel.BASE
        assertEquals(ModelTransfer.ImportCheck.SizeMatches, ModelTransfer.checkSize(model.sizeBytes, model, catalogue))
        assertEquals(ModelTransfer.ImportCheck.SizeMatches, ModelTransfer.checkSize(-1, model, catalogue))
        assertEquals(
            ModelTransfer.ImportCheck.OtherModel(TranscriptionModel.SMALL),
            ModelTransfer.checkSize(TranscriptionModel.SMALL.sizeBytes, model, catalogue),
        )
        assertEquals(ModelTransfer.ImportCheck.WrongFile, ModelTransfer.checkSize(model.sizeBytes - 1, model, catalogue))
    }

    @Test fun aCopyStopsPastTheExpectedSizeOrWhenTheWorkStops() {
        val input = ByteArray(300_000) { it.toByte() }
        val percents = mutableListOf<Int>()
        val copied = ModelTransfer.copyAndHash(ByteArrayInputStream(input), ByteArrayOutputStream(), 300_000, { percents += it }, { false })
        assertEquals(300_000L, copied.bytes)
        assertEquals(ModelTransfer.hashOnly(ByteArrayInputStream(input)) { false }, copied.sha256)
        assertEquals(100, percents.last())

        assertThrows(ModelTransfer.LongerThanExpectedException::class.java) {
            ModelTransfer.copyAndHash(ByteArrayInputStream(input), ByteArrayOutputStream(), 299_999, {}, { false })
        }
        assertThrows(CancellationException::class.java) {
            ModelTransfer.copyAndHash(ByteArrayInputStream(input), ByteArrayOutputStream(), 300_000, {}, { true })
        }
    }

    @Test fun aModelFitsOnlyWithRoomToSpare() {
        assertTrue(ModelDownloadPolicy.hasRoomFor(usableBytes = 200_000_000, neededBytes = 100_000_000))
        assertFalse(ModelDownloadPolicy.hasRoomFor(usableBytes = 120_000_000, neededBytes = 100_000_000))
    }
}
