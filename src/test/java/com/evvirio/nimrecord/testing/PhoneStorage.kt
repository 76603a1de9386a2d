package com.evvirio.nimrecord.testing

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.DocumentsContract
import com.evvirio.nimrecord.stubs.StandInDocumentsProvider
import com.evvirio.nimrecord.stubs.StandInPhoneProvider
import org.robolectric.Robolectric
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** The phone's storage, call log and contacts for a test, through the stand-in providers. */
object PhoneStorage {
    const val AUTHORITY = StandInDocumentsProvider.AUTHORITY

    fun install() {
        Robolectric.setupContentProvider(StandInDocumentsProvider::class.java, AUTHORITY)
        Robolectric.setupContentProvider(StandInPhoneProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(StandInPhoneProvider::class.java, ContactsContract.AUTHORITY)
    }

    /** The folder [name] of the storage, created, and the tree Uri the folder picker would give. */
    fun folder(name: String): Pair<File, Uri> {
        val dir = File(Environment.getExternalStorageDirectory(), name).apply { mkdirs() }
        return dir to DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$name")
    }

    /** The document Uri of [file] inside the picked [tree]. */
    fun documentIn(tree: Uri, file: File): Uri = DocumentsContract.buildDocumentUriUsingTree(
        tree, "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path,
    )

    /** A single document Uri, as a sharing app hands it over. */
    fun shared(file: File): Uri =
        DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path)

    /** Writes a mono 16-bit WAV of [ms] milliseconds of a 440 Hz tone at [rate] Hz. */
    fun wav(file: File, ms: Long, rate: Int = 8000): File {
        val frames = (rate * ms / 1000).toInt()
        val buf = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(frames * 2)
        for (i in 0 until frames) buf.putShort((sin(i * 2 * Math.PI * 440 / rate) * 12000).toInt().toShort())
        file.parentFile?.mkdirs()
        file.writeBytes(buf.array())
        return file
    }

    fun addCall(resolver: android.content.ContentResolver, number: String, date: Long, seconds: Long, type: Int) {
        resolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, seconds); put(CallLog.Calls.TYPE, type)
        })
    }

    fun addContact(resolver: android.content.ContentResolver, name: String, number: String) {
        resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
        })
    }
}
