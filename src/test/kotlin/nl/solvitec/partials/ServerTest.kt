/*
 * Tests the partials server through the dashboard's pages. It covers whole-page GET answers, POST
 * answers made only of queued partials, partials pushed over event streams, page lookup by path
 * and forms posted as multipart.
 */
package nl.solvitec.partials

import nl.solvitec.jdbc.Dashboard
import nl.solvitec.jdbc.Dashboard.await
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.pages.liveQueries
import nl.solvitec.partials.web.PartialsConnections
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerTest {

    @Test
    fun `a GET answers the whole page with its page data`() {
        val page = Dashboard.get("/settings").body()
        // Nothing comes between the doctype and <html>, because handleRequest joins them directly.
        assertTrue(page.startsWith("<!DOCTYPE html><html>"))
        assertTrue(page.contains("id=\"page-data\"") && page.contains("<script src=\"/partials.js\">"))
        assertEquals(200, Dashboard.get("/partials.js").statusCode())
    }

    @Test
    fun `a click answers just the queued partials`() {
        val page = Dashboard.get("/settings").body()
        val answer = Dashboard.post("/settings", "delay" to "1000000", "page-data" to Dashboard.pageData(page))
        // 1000000 ns is the 1 ms option; it is reset at once, before any assertion can fail, so
        // later statements run without the delay.
        Statistics.queryDelayInNano.set(0)

        // A click answer starts with the first partial's root element, which carries the injected
        // id, and has no page shell around it.
        assertTrue(answer.startsWith("<div id=\"") && !answer.contains("<html"))
        assertTrue(answer.contains("<span class=\"delay selected\" data-click=\"delay=1000000\">1 ms</span>"))
        assertTrue(answer.contains("id=\"page-data\""))
    }

    @Test
    fun `an event stream receives the partials queued on its connection`() {
        Dashboard.events("/live") { lines ->
            PartialsConnections.partialConnections.values.filter { it.path == "/live" }.forEach { it.sendPartial(liveQueries) }
            // A pushed partial arrives as a "data:" line whose root table carries the partial's
            // id.
            assertTrue(lines.await("data: <table id=\"${liveQueries.id}\">"))
        }
    }

    @Test
    fun `pages are found by their path or a path below it`() {
        assertTrue(Dashboard.get("/").body().contains("<h3>Queries</h3>"))
        assertTrue(Dashboard.get("/stacks").body().contains("<h3>Stacks</h3>"))
        // /stack/1 is served by the /stack page because it lies below that path, while /stacksx,
        // which only starts with the same letters, is not found.
        assertTrue(Dashboard.get("/stack/1").body().contains("<h3>Stack</h3>"))
        assertEquals(404, Dashboard.get("/stacksx").statusCode())
        assertEquals(404, Dashboard.get("/nothing").statusCode())
    }

    @Test
    fun `a multipart request reads its values and page data`() {
        val pageData = Dashboard.pageData(Dashboard.get("/queries").body())
        val boundary = "partials-test"
        val body = listOf("sorting" to "count", "page-data" to pageData).joinToString("") { (name, value) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
        } + "--$boundary--\r\n"
        // The body is built by hand, with CRLF line ends and a closing "--" boundary.
        val answer = Dashboard.post("/queries", "multipart/form-data; boundary=$boundary", body)

        // The arrow and the missing <html> show that both parts, page data included, were read
        // from the multipart body.
        assertTrue(answer.contains("Count ▲"))
        assertFalse(answer.contains("<html"))
    }
}
