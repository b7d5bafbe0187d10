/*
 * Drives the dashboard under test from the test side. The first use of the object opens a stats
 * connection, so the dashboard is running before any request is made. After that, tests run SQL
 * through fresh connections and fetch pages with one shared HTTP/1.1 client, and a background
 * thread copies event-stream lines into a queue that await searches until a deadline.
 */
package nl.solvitec.jdbc

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The application side of the tests: connections through the stats URL, and the dashboard that the first one starts.
 */
object Dashboard {
    private const val PORT = 18181
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    init {
        connect().close()
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database after its last connection closes, so tables
     * made by one connection are seen by the next.
     */
    fun connect(): Connection =
        DriverManager.getConnection("jdbc:stats:port=$PORT;package=nl.solvitec:jdbc:h2:mem:test;DB_CLOSE_DELAY=-1")

    /**
     * Each call opens and closes its own connection; PagesTest looks for this method's frame in a
     * recorded stack.
     */
    fun execute(sql: String) = connect().use { it.createStatement().execute(sql) }

    private fun request(path: String) = HttpRequest.newBuilder(URI("http://localhost:$PORT$path"))

    fun get(path: String): HttpResponse<String> =
        client.send(request(path).build(), HttpResponse.BodyHandlers.ofString())

    fun post(path: String, vararg form: Pair<String, String>): String = post(
        path, "application/x-www-form-urlencoded",
        form.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
    )

    fun post(path: String, contentType: String, body: String): String = client.send(
        request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body()

    /**
     * The match relies on the id, type, value order in which PartialsPage.pageData sets them; !!
     * throws when an answer has no page data.
     */
    fun pageData(html: String): String = Regex("id=\"page-data\" type=\"hidden\" value=\"([^\"]*)\"").find(html)!!.groupValues[1]

    /**
     * Opens the event stream of a page for the block, which waits on its data lines with await.
     */
    fun events(path: String, block: (LinkedBlockingQueue<String>) -> Unit) {
        val lines = LinkedBlockingQueue<String>()
        val body = client.send(request("/events?path=$path").build(), HttpResponse.BodyHandlers.ofLines()).body()
        // runCatching swallows the error the copy hits once body.use closes the stream, and being
        // a daemon the thread never keeps the JVM alive.
        thread(isDaemon = true) { runCatching { body.forEach { lines.add(it) } } }
        body.use { block(lines) }
    }

    fun LinkedBlockingQueue<String>.await(text: String, millis: Long = 5000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Lines without the text are taken and dropped; once the deadline passes, poll gives
            // null and the method returns false.
            if (poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)?.contains(text) == true) return true
        }
        return false
    }
}
