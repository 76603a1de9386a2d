/*
 * STAND-IN for the phone's adbd, which this machine doesn't have. It listens on loopback only:
 * a pairing port that accepts the pairing code (see AdbPairingProtocol) and then trusts the
 * client's ADB key, and a TCP port that speaks the ADB wire protocol (CNXN, AUTH with the RSA
 * token signature, OPEN/OKAY/WRTE/CLSE, shell v2) for trusted keys only. Its shell knows `echo`
 * and `pm grant`, the commands the app sends; a grant is handed to [onGrant].
 *
 * It also holds the phone state adbd acts on: the global settings `adb_enabled` (USB debugging) and
 * `adb_wifi_enabled` (wireless debugging), kept in the app's own settings provider when
 * [phoneSettings] is given (as on a phone, where the app and adbd share it), both on at start; the
 * USB functions (`svc usb getFunctions/setFunctions`); and adbd's TCP mode: the `tcpip:<port>`
 * service restarts it (every transport drops) listening on that loopback port too, `usb:` without
 * it. The wireless port serves while wireless debugging is on, on a network AdbManager allows (the
 * one the phone is on at start, and those allowed since), the TCP port while either is on.
 * Its `logcat` keeps the log of the shell commands it ran: `-d` prints it, `-G <size>` sets and
 * `-g` reports the ring size.
 */
package com.evvirio.nimrecord.stubs

import android.content.ContentResolver
import android.provider.Settings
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class StandInAdbd(var pairingCode: String, private val phoneSettings: ContentResolver? = null) : AutoCloseable {

    private val loopback = InetAddress.getLoopbackAddress()
    private val adb = ServerSocket(0, 8, loopback)
    private val pairing = ServerSocket(0, 8, loopback)
    private val trusted = CopyOnWriteArrayList<PublicKey>()
    private val transports = CopyOnWriteArrayList<Socket>()
    private val ownSettings = ConcurrentHashMap<String, String>()
    /** The listener of adbd's TCP mode, null in USB mode. */
    @Volatile
    private var tcp: ServerSocket? = null
    /** The USB function set, empty for charging only. */
    @Volatile
    private var usbFunctions = ""
    private var logRingSize = "256K"
    private val log = java.util.Collections.synchronizedList(mutableListOf<String>())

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
        for (name in listOf(USB_DEBUGGING, WIRELESS_DEBUGGING)) if (global(name) == null) putGlobal(name, "1")
        AdbManager.allowCurrentNetwork()
        thread(isDaemon = true, name = "standin-adbd-pairing") { acceptLoop(pairing, ::pairWith) }
        thread(isDaemon = true, name = "standin-adbd") { acceptLoop(adb) { serve(it, wireless = true) } }
    }

    override fun close() {
        pairing.close()
        adb.close()
        tcp?.close()
        transports.forEach { runCatching { it.close() } }
    }

    private fun acceptLoop(server: ServerSocket, handle: (Socket) -> Unit) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return
            transports += socket
            thread(isDaemon = true) { socket.use { runCatching { handle(it) } }; transports -= socket }
        }
    }

    private fun global(name: String): String? =
        if (phoneSettings != null) Settings.Global.getString(phoneSettings, name) else ownSettings[name]

    private fun putGlobal(name: String, value: String) {
        if (phoneSettings != null) Settings.Global.putString(phoneSettings, name, value) else ownSettings[name] = value
    }

    /** adbd serves its wireless port while wireless debugging is on an allowed network, its TCP port while it runs at all. */
    private fun serves(wireless: Boolean): Boolean =
        if (wireless) global(WIRELESS_DEBUGGING) == "1" && AdbManager.isCurrentNetworkAllowed()
        else global(WIRELESS_DEBUGGING) == "1" || global(USB_DEBUGGING) == "1"

    /** adbd's restart into TCP mode at [port], or USB mode for 0: every transport drops. */
    @Synchronized
    private fun restart(port: Int) {
        transports.forEach { runCatching { it.close() } }
        tcp?.close()
        // The port may be taken; then adbd comes back without it, as a real one does.
        tcp = if (port <= 0) null else runCatching { ServerSocket(port, 8, loopback) }.getOrNull()?.also { server ->
            thread(isDaemon = true, name = "standin-adbd-tcp") { acceptLoop(server) { serve(it, wireless = false) } }
        }
    }

    private fun pairWith(socket: Socket) {
        val peer = AdbPairingProtocol.serverPair(socket.getInputStream(), socket.getOutputStream(), pairingCode, "standin-adbd".toByteArray())
        if (peer != null) trusted += parseAdbPublicKey(String(peer).trim())
    }

    private fun serve(socket: Socket, wireless: Boolean) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val token = ByteArray(20).also(SecureRandom()::nextBytes)
        var authed = false
        while (true) {
            val m = readMessage(input)
            if (!serves(wireless)) return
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
        if (destination.startsWith("tcpip:") || destination == "usb:") {
            val port = if (destination == "usb:") 0 else destination.substringAfter(':').toIntOrNull()?.takeIf { it in 1..65535 }
            val answer = when (port) {
                null -> "invalid port\n"
                0 -> "restarting in USB mode\n"
                else -> "restarting in TCP mode port: $port\n"
            }
            write(out, WRTE, remoteId, localId, answer.toByteArray())
            write(out, CLSE, remoteId, localId, ByteArray(0))
            // adbd exits after answering and init starts it again a moment later.
            if (port != null) thread(isDaemon = true) { Thread.sleep(100); restart(port) }
            return
        }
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
        if (words.firstOrNull() != "logcat") {
            log += "%tm-%<td %<tT.%<tL  1000  1000 I adbd    : shell: %s".format(java.util.Date(), command.trim())
        }
        return when {
            words == listOf("logcat", "-d", "-v", "threadtime") -> Triple(0, log.joinToString("") { it + "\n" }, "")
            words.take(2) == listOf("logcat", "-G") && words.size == 3 -> {
                logRingSize = words[2]
                Triple(0, "", "")
            }
            words == listOf("logcat", "-g") -> Triple(0, "main: ring buffer is $logRingSize\n", "")
            words.firstOrNull() == "echo" -> Triple(0, words.drop(1).joinToString(" ") + "\n", "")
            words.take(2) == listOf("pm", "grant") && words.size == 4 -> {
                onGrant(words[2], words[3])
                Triple(0, "", "")
            }
            words.take(3) == listOf("settings", "get", "global") && words.size == 4 -> Triple(0, "${global(words[3])}\n", "")
            words.take(3) == listOf("settings", "put", "global") && words.size == 5 -> {
                putGlobal(words[3], words[4])
                Triple(0, "", "")
            }
            // Like the phone's svc, it answers getFunctions on stderr.
            words == listOf("svc", "usb", "getFunctions") -> Triple(0, "", usbFunctions + "\n")
            words.take(3) == listOf("svc", "usb", "setFunctions") && words.size <= 4 -> {
                val function = words.getOrElse(3) { "" }.takeUnless { it == "none" }.orEmpty()
                if (function.isEmpty() || function in SETTABLE_USB_FUNCTIONS) {
                    usbFunctions = function
                    Triple(0, "", "")
                } else {
                    Triple(1, "", "java.lang.IllegalArgumentException: USB function $function can't be set\n")
                }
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
        private const val USB_DEBUGGING = "adb_enabled"
        private const val WIRELESS_DEBUGGING = "adb_wifi_enabled"
        /** What UsbManager lets `svc usb setFunctions` set, one at a time. */
        private val SETTABLE_USB_FUNCTIONS = setOf("mtp", "ptp", "rndis", "midi", "ncm")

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
