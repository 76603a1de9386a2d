/*
 * STAND-IN for the user's self-hosted Evvirio instance, which this machine can't reach. It serves
 * NimRecord v1 over HTTPS on loopback only, with a self-signed certificate made by the JDK's keytool
 * when it starts ([certificate]; whoever talks to it must choose to trust that). `GET
 * /api/nimrecord/v1/device` answers 200 for a known device key (`Authorization: Bearer`), 401 otherwise;
 * `POST /api/nimrecord/v1/recordings?name=` stores the body once per `Idempotency-Key`. While
 * [inMaintenance] it answers 503, as an instance being updated does.
 */
package com.evvirio.nimrecord.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInEvvirio(vararg deviceKeys: String) : AutoCloseable {

    /** A recording as the instance stored it. */
    class Upload(val name: String, val contentType: String?, val bytes: ByteArray)

    /** The device keys the instance accepts; a key removed here is revoked. */
    val deviceKeys: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(deviceKeys) }

    @Volatile
    var inMaintenance = false

    private val stored = ConcurrentHashMap<String, Upload>()
    private val arrivals = CopyOnWriteArrayList<Upload>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val keyStore: KeyStore
    private val server: HttpsServer

    /** The recordings stored, in the order they arrived. */
    val uploads: List<Upload> get() = arrivals.toList()

    val certificate: X509Certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate
    val origin: String get() = "https://${loopback.hostAddress}:${server.address.port}"

    init {
        val password = UUID.randomUUID().toString().toCharArray()
        keyStore = selfSignedKeyStore(password)
        val ssl = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            init(keys.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(loopback, 0), 8)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/api/nimrecord/v1/") { exchange -> exchange.use { runCatching { serve(it) } } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val status = when {
            inMaintenance -> 503
            key == null || key !in deviceKeys -> 401
            exchange.requestMethod == "GET" && exchange.requestURI.path == "/api/nimrecord/v1/device" -> 200
            exchange.requestMethod == "POST" && exchange.requestURI.path == "/api/nimrecord/v1/recordings" -> store(exchange, body)
            else -> 404
        }
        exchange.sendResponseHeaders(status, -1)
    }

    private fun store(exchange: HttpExchange, body: ByteArray): Int {
        val name = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("name=") }
            ?.let { URLDecoder.decode(it.removePrefix("name="), "UTF-8") }
            ?: return 400
        val upload = Upload(name, exchange.requestHeaders.getFirst("Content-Type"), body)
        val idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key") ?: UUID.randomUUID().toString()
        if (stored.putIfAbsent(idempotencyKey, upload) != null) return 200
        arrivals += upload
        return 201
    }

    private fun selfSignedKeyStore(password: CharArray): KeyStore {
        val dir = Files.createTempDirectory("standin-evvirio").toFile()
        try {
            val file = File(dir, "instance.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=${loopback.hostAddress}", "-ext", "SAN=ip:${loopback.hostAddress}", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        } finally {
            dir.deleteRecursively()
        }
    }

    private companion object {
        const val ALIAS = "instance"
    }
}
