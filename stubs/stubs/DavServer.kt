// Stand-in for the VSONGS DAV songs server, written from SongsRepository's calls: it keeps one
// collection of VTODO items, one per song, and answers PROPFIND, REPORT calendar-multiget, GET,
// PUT, DELETE and the batch POST, for the Basic credentials it was started with. It runs
// in-process on a loopback port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Executors
import org.json.JSONObject

class DavServer(private val email: String, private val password: String) : AutoCloseable {
    private val collection = "/dav/songs/"

    /** The stored iCalendar texts by their decoded path. */
    val items = ConcurrentSkipListMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}$collection"

    /** Whether REPORT calendar-multiget is answered; a server without it answers 501. */
    @Volatile var report = true

    override fun close() = server.stop(0)

    /** The songs in the store as UID to categories. */
    fun categories(): Map<String, Set<String>> = items.values.associate { ics ->
        val lines = ics.lines()
        unescape(lines.first { it.startsWith("UID:") }.substringAfter(':')) to
            lines.first { it.startsWith("CATEGORIES:") }.substringAfter(':')
                .split(Regex("(?<!\\\\),")).filter { it.isNotEmpty() }.map(::unescape).toSet()
    }

    /** Stores a song as SongsRepository writes one. */
    fun store(filename: String, title: String, artist: String, categories: List<String>) {
        val metadata = JSONObject().put("filename", filename).put("title", title).put("artist", artist).toString()
        items[collection + filename + ".ics"] = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTODO\r\n" +
            "UID:${escape(filename)}\r\n" +
            "CATEGORIES:${categories.joinToString(",", transform = ::escape)}\r\n" +
            "X-VSONGS-METADATA:${Base64.getUrlEncoder().withoutPadding().encodeToString(metadata.toByteArray())}\r\n" +
            "END:VTODO\r\nEND:VCALENDAR\r\n"
    }

    private fun escape(text: String) = text.replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    private fun unescape(text: String) = text.replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")

    private fun decode(path: String) = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")

    private fun href(path: String) = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun handle(exchange: HttpExchange) {
        val given = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Basic ")
        val credentials = runCatching { String(Base64.getDecoder().decode(given)) }.getOrDefault("")
        if (decode(credentials.substringBefore(':')) != email || credentials.substringAfter(':') != password) {
            return respond(exchange, 401, "Wrong credentials")
        }
        val path = decode(exchange.requestURI.rawPath)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when (exchange.requestMethod) {
            "PROPFIND" -> respond(exchange, 207, multistatus((listOf(collection) + items.keys).map { "<d:response><d:href>${href(it)}</d:href></d:response>" }))
            "REPORT" -> if (!report) respond(exchange, 501, "Not implemented") else respond(exchange, 207, multistatus(Regex("<d:href>(.*?)</d:href>").findAll(body).mapNotNull { match ->
                val item = decode(match.groupValues[1])
                items[item]?.let { "<d:response><d:href>${href(item)}</d:href><d:propstat><d:prop><c:calendar-data>${xml(it)}</c:calendar-data></d:prop></d:propstat></d:response>" }
            }.toList()))
            "GET" -> items[path]?.let { respond(exchange, 200, it) } ?: respond(exchange, 404, "Not found")
            "PUT" -> respond(exchange, if (items.put(path, body) == null) 201 else 204, "")
            "DELETE" -> respond(exchange, if (items.remove(path) == null) 404 else 204, "")
            "POST" -> {
                if (path != collection + "batch") return respond(exchange, 404, "Not found")
                val songs = JSONObject(body).getJSONArray("songs")
                for (index in 0 until songs.length()) {
                    val song = songs.getJSONObject(index)
                    store(song.getString("filename"), song.getString("title"), song.getString("artist"), listOf(song.getString("category")))
                }
                respond(exchange, 200, JSONObject().put("saved", songs.length()).toString())
            }
            else -> respond(exchange, 405, "Method not allowed")
        }
    }

    private fun multistatus(responses: List<String>) =
        "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            responses.joinToString("") + "</d:multistatus>"

    private fun respond(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
