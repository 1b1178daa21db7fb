/*
 * Stand-in for the app's wallpaper server, which can't be had here. It answers on loopback the
 * three lists the app fetches, as JSON arrays computed from plain data files in its data folder,
 * and serves the images kept there:
 *   wallpapers.tsv  id, title, name, category id, time ("yyyy-MM-dd HH:mm:ss"), one per line
 *   categories.tsv  id, category name, name of its picture (categoryDP); count is computed
 *   deleted.tsv     id, id of the removed item, its type ("wallpaper" or "category")
 *   upload/<name>, upload/thumbnail/<name>   the images
 * It speaks HTTPS only, with a key and certificate for the app's two hosts that the JDK's keytool
 * makes once a run (keyStore, which clients take as javax.net.ssl.trustStore). The app's addresses
 * reach it through the JVM's proxy settings (https.proxyHost, https.proxyPort): port is a proxy
 * that tunnels each CONNECT to the HTTPS server.
 */
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class WallpaperServer(private val dataDir: File, port: Int) {

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private val proxy = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    val port: Int
        get() = proxy.localPort

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        server.createContext("/mlwallpaper/v1/") { exchange -> answer(exchange) { lists(it) } }
        server.createContext("/mlwallpaper/upload/") { exchange -> answer(exchange) { image(it) } }
    }

    fun start(): WallpaperServer {
        server.start()
        Thread { while (true) tunnel(try { proxy.accept() } catch (e: Exception) { break }) }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        proxy.close()
        server.stop(0)
    }

    /** Reads a CONNECT request's head, answers it, then carries bytes both ways to the HTTPS server. */
    private fun tunnel(client: Socket) = Thread {
        val input = client.getInputStream()
        var last = 0
        while (last != END_OF_HEAD) {
            val byte = input.read()
            if (byte < 0) return@Thread client.close()
            last = (last shl 8) or byte
        }
        val target = Socket(InetAddress.getLoopbackAddress(), server.address.port)
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        Thread { pipe(target.getInputStream(), client.getOutputStream(), client) }.apply { isDaemon = true }.start()
        pipe(input, target.getOutputStream(), target)
    }.apply { isDaemon = true }.start()

    private fun pipe(from: InputStream, to: OutputStream, closing: Socket) {
        try {
            from.copyTo(to)
        } catch (e: Exception) {
        }
        closing.close()
    }

    private fun rows(file: String): List<List<String>> {
        val f = File(dataDir, file)
        if (!f.exists()) return emptyList()
        return f.readLines().filter { it.isNotBlank() }.map { it.split('\t') }
    }

    private fun lists(path: String): Pair<String, ByteArray>? {
        val list: List<Map<String, Any>> = when (path.removePrefix("/mlwallpaper/v1/")) {
            "list_wallpapers" -> rows("wallpapers.tsv").map {
                linkedMapOf("id" to it[0], "title" to it[1], "name" to it[2], "category" to it[3], "time" to it[4])
            }
            "list_category" -> {
                val wallpapers = rows("wallpapers.tsv")
                rows("categories.tsv").map { row ->
                    linkedMapOf("id" to row[0], "category" to row[1], "categoryDP" to row[2],
                        "count" to wallpapers.count { it[3] == row[0] })
                }
            }
            "list_delete" -> rows("deleted.tsv").map { linkedMapOf("id" to it[0], "idItem" to it[1], "typeItem" to it[2]) }
            else -> return null
        }
        return "application/json" to Gson().toJson(list).toByteArray()
    }

    private fun image(path: String): Pair<String, ByteArray>? {
        val uploads = File(dataDir, "upload").canonicalFile
        val file = File(uploads, path.removePrefix("/mlwallpaper/upload/")).canonicalFile
        if (!file.path.startsWith(uploads.path + File.separator) || !file.isFile) return null
        val type = when (file.extension.toLowerCase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        return type to file.readBytes()
    }

    private fun answer(exchange: HttpExchange, body: (String) -> Pair<String, ByteArray>?) {
        val found = if (exchange.requestMethod == "GET") body(exchange.requestURI.path) else null
        if (found == null) {
            exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 404 else 405, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", found.first)
            exchange.sendResponseHeaders(200, found.second.size.toLong())
            exchange.responseBody.write(found.second)
        }
        exchange.close()
    }

    companion object {
        const val PASSWORD = "wallpaper"
        private const val END_OF_HEAD = 0x0d0a0d0a

        /** The server's key and certificate, for wallpapers.example and wallpaper-host.example, under PASSWORD. */
        val keyStore: File by lazy {
            val file = File(System.getProperty("java.io.tmpdir"), "wallpaper-server-${ProcessHandle.current().pid()}.p12")
            if (!file.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=wallpapers.example", "-ext", "SAN=dns:wallpapers.example,dns:wallpaper-host.example",
                    "-validity", "7", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD)
                    .inheritIO().start().waitFor()
                check(made == 0) { "keytool failed" }
                file.deleteOnExit()
            }
            file
        }
    }
}
