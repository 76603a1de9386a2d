/*
 * STAND-IN for the phone's adbd, which this machine doesn't have. It listens on loopback only:
 * a pairing port that accepts the pairing code (see AdbPairingProtocol) and then trusts the
 * client's ADB key, and a TCP port that speaks the ADB wire protocol (CNXN, AUTH with the RSA
 * token signature, OPEN/OKAY/WRTE/CLSE, shell v2) for trusted keys only. Its shell knows `echo`
 * and `pm grant`, the commands the app sends; a grant is handed to [onGrant].
 */
package com.evvirio.nimrecord.stubs

import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class StandInAdbd(var pairingCode: String) : AutoCloseable {

    private val loopback = InetAddress.getLoopbackAddress()
    private val adb = ServerSocket(0, 8, loopback)
    private val pairing = ServerSocket(0, 8, loopback)
    private val trusted = CopyOnWriteArrayList<PublicKey>()

    /** Called with (package, permission) for each `pm grant` the shell runs. */
    @Volatile
    var onGrant: (String, String) -> Unit = { _, _ -> }

    /** Runs each shell command that starts `app_process` (by default StandInAppProcess): (exit code, stdout, stderr). */
    @Volatile
    var onAppProcess: (String) -> Triple<Int, String, String> = StandInAppProcess::run

    val host: String get() = loopback.hostAddress!!
    val port: Int get() = adb.localPort
    val pairingPort: Int get() = pairing.localPort

    init {
        thread(isDaemon = true, name = "standin-adbd-pairing") { acceptLoop(pairing, ::pairWith) }
        thread(isDaemon = true, name = "standin-adbd") { acceptLoop(adb, ::serve) }
    }

    override fun close() {
        pairing.close()
        adb.close()
    }

    private fun acceptLoop(server: ServerSocket, handle: (Socket) -> Unit) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return
            thread(isDaemon = true) { socket.use { runCatching { handle(it) } } }
        }
    }

    private fun pairWith(socket: Socket) {
        val peer = AdbPairingProtocol.serverPair(socket.getInputStream(), socket.getOutputStream(), pairingCode, "standin-adbd".toByteArray())
        if (peer != null) trusted += parseAdbPublicKey(String(peer).trim())
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val token = ByteArray(20).also(SecureRandom()::nextBytes)
        var authed = false
        while (true) {
            val m = readMessage(input)
            when (m.command) {
                CNXN -> write(out, AUTH, 1, 0, token)
                AUTH -> if (m.arg0 == 2 && trusted.any { verifies(it, m.data, token) }) {
                    authed = true
                    write(out, CNXN, VERSION, MAX_DATA, "device::ro.product.name=standin;features=shell_v2,cmd\u0000".toByteArray())
                } else if (m.arg0 == 3) {
                    return // an unknown key: the real adbd would ask the user; the stand-in refuses
                } else {
                    write(out, AUTH, 1, 0, token)
                }
                OPEN -> if (authed) openStream(out, m)
                CLSE -> write(out, CLSE, m.arg1, m.arg0, ByteArray(0))
                OKAY -> Unit
            }
        }
    }

    private fun openStream(out: OutputStream, m: Message) {
        val localId = m.arg0
        val remoteId = localId + 1000
        val destination = String(m.data).trimEnd('\u0000')
        write(out, OKAY, remoteId, localId, ByteArray(0))
        val command = destination.substringAfter(':')
        val (code, stdout, stderr) = if ("app_process" in command) onAppProcess(command) else run(command)
        val packets = java.io.ByteArrayOutputStream()
        fun packet(id: Int, bytes: ByteArray) {
            packets.write(id)
            packets.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array())
            packets.write(bytes)
        }
        if (stdout.isNotEmpty()) packet(1, stdout.toByteArray())
        if (stderr.isNotEmpty()) packet(2, stderr.toByteArray())
        packet(3, byteArrayOf(code.toByte()))
        write(out, WRTE, remoteId, localId, packets.toByteArray())
        write(out, CLSE, remoteId, localId, ByteArray(0))
    }

    /** The stand-in shell: (exit code, stdout, stderr). */
    private fun run(command: String): Triple<Int, String, String> {
        val words = command.trim().split(Regex("\\s+"))
        return when {
            words.firstOrNull() == "echo" -> Triple(0, words.drop(1).joinToString(" ") + "\n", "")
            words.take(2) == listOf("pm", "grant") && words.size == 4 -> {
                onGrant(words[2], words[3])
                Triple(0, "", "")
            }
            else -> Triple(127, "", "/system/bin/sh: ${words.firstOrNull()}: inaccessible or not found\n")
        }
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun readMessage(input: DataInputStream): Message {
        val header = ByteArray(24).also(input::readFully)
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int
        val arg0 = b.int
        val arg1 = b.int
        val length = b.int
        return Message(command, arg0, arg1, ByteArray(length).also(input::readFully))
    }

    @Synchronized
    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
        b.putInt(data.sumOf { it.toInt() and 0xff }).putInt(command xor -1)
        out.write(b.array())
        out.write(data)
        out.flush()
    }

    /** True when [signature] is the PKCS#1 signature of the SHA-1-prefixed [token] under [key]. */
    private fun verifies(key: PublicKey, signature: ByteArray, token: ByteArray): Boolean = runCatching {
        val plain = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(signature)
        plain.size >= token.size && plain.copyOfRange(plain.size - token.size, plain.size).contentEquals(token)
    }.getOrDefault(false)

    companion object {
        private const val CNXN = 0x4e584e43
        private const val AUTH = 0x48545541
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val CLSE = 0x45534c43
        private const val WRTE = 0x45545257
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 1024 * 1024

        /** Android's ADB public key ("base64 user@host"): word count, n0inv, n, rr, exponent, little-endian. */
        fun parseAdbPublicKey(line: String): PublicKey {
            val b = ByteBuffer.wrap(Base64.getDecoder().decode(line.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.int
            b.int
            val n = ByteArray(words * 4).also { b.get(it) }.reversedArray()
            b.position(b.position() + words * 4)
            val e = b.int
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(e.toLong())))
        }
    }
}
