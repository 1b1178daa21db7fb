/*
 * Stand-in for the app's wallpaper server, which can't be had here. It answers on loopback the
 * three lists the app fetches, as JSON arrays computed from plain data files in its data folder,
 * and serves the images kept there:
 *   wallpapers.tsv  id, title, name, category id, time ("yyyy-MM-dd HH:mm:ss"), one per line
 *   categories.tsv  id, category name, name of its picture (categoryDP); count is computed
 *   deleted.tsv     id, id of the removed item, its type ("wallpaper" or "category")
 *   upload/<name>, upload/thumbnail/<name>   the images
 * The app's addresses reach it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class WallpaperServer(private val dataDir: File, port: Int) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/mlwallpaper/v1/") { exchange -> answer(exchange) { lists(it) } }
        server.createContext("/mlwallpaper/upload/") { exchange -> answer(exchange) { image(it) } }
    }

    fun start(): WallpaperServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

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
}
