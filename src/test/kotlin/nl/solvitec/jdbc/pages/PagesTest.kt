/*
 * Drives each dashboard page over HTTP: statements run through Dashboard, then the answers are
 * searched for the rendered text. Clicks are posted as form fields together with the page data
 * taken from an earlier answer, so state kept in page data carries over from one answer to the
 * next. Each test uses its own SQL text so that records left by other tests do not match.
 */
package nl.solvitec.jdbc.pages

import nl.solvitec.jdbc.Dashboard
import nl.solvitec.jdbc.Dashboard.await
import nl.solvitec.jdbc.Statistics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PagesTest {

    @Test
    fun `queries lists a statement with its count and flips its sort`() {
        repeat(3) { Dashboard.execute("select 'queries page'") }
        val page = Dashboard.get("/queries").body()
        // The query's link text is followed by its count cell, 3 for the three runs.
        assertTrue(page.contains("select 'queries page'</a></td><td>3</td>"))

        val first = Dashboard.post("/queries", "sorting" to "max", "page-data" to Dashboard.pageData(page))
        // The second click sends the page data from the first answer, so it sees the sort the
        // first one set: Max ▼, then Max ▲.
        val second = Dashboard.post("/queries", "sorting" to "max", "page-data" to Dashboard.pageData(first))
        assertTrue(first.contains("Max ▼") && second.contains("Max ▲"))
    }

    @Test
    fun `query shows each execution with its parameters`() {
        Dashboard.connect().use { connection ->
            connection.prepareStatement("select ? as word").use {
                it.setString(1, "quince")
                it.executeQuery().close()
            }
        }
        // Query pages are addressed by the SQL's hashCode, the same key Statistics.getQuery uses.
        val page = Dashboard.get("/query/${"select ? as word".hashCode()}").body()
        // The page shows the SQL reformatted over several lines, and each parameter as its index,
        // class name and value.
        assertTrue(page.contains("<pre>select\n  ? as word</pre>") && page.contains("1 - java.lang.String - quince"))
    }

    @Test
    fun `transactions shows a committed transaction`() {
        Dashboard.connect().use { connection ->
            connection.autoCommit = false
            connection.createStatement().execute("select 'in transaction'")
            connection.commit()
        }
        // "-?" is there because String.hashCode can be negative; the row starts with the count 1
        // and a duration in ms.
        val row = Regex("<td>1</td><td>[0-9.]+ ms</td><td><div><a href=\"/query/-?\\d+\">select 'in transaction'</a>")
        assertTrue(row.containsMatchIn(Dashboard.get("/transactions").body()))
    }

    @Test
    fun `live shows the newest statement until paused`() {
        Dashboard.events("/live") { lines ->
            Dashboard.execute("select 'live one'")
            assertTrue(lines.await("select 'live one'"))

            val pageData = Dashboard.pageData(Dashboard.get("/live").body())
            assertTrue(Dashboard.post("/live", "action" to "pause", "page-data" to pageData).contains(">Continue<"))
            Dashboard.execute("select 'live two'")
            // The wait lasts only 500 ms, so false means the paused page pushed nothing in that
            // time.
            assertFalse(lines.await("select 'live two'", 500))
            // Both posts send the same page data, so the state that flips back to Pause is kept
            // outside it.
            assertTrue(Dashboard.post("/live", "action" to "pause", "page-data" to pageData).contains(">Pause<"))
        }
    }

    @Test
    fun `stacks lead to the calling line`() {
        Dashboard.execute("select 'stacked'")
        val stacks = Dashboard.get("/stacks").body()
        // The link is labeled with Dashboard, the class whose execute ran the statement, and its
        // target shows that frame with file and line.
        val link = Regex("<td>select 'stacked'</td><td><a href=\"(/stack/-?\\d+)\">nl.solvitec.jdbc.Dashboard</a>").find(stacks)!!
        val stack = Dashboard.get(link.groupValues[1]).body()
        assertTrue(stack.contains("nl.solvitec.jdbc.Dashboard.execute(Dashboard.kt:"))
    }

    @Test
    fun `settings clears the queries`() {
        Dashboard.execute("select 'to clear'")
        val answer = Dashboard.post("/settings", "action" to "clear", "page-data" to Dashboard.pageData(Dashboard.get("/settings").body()))
        assertTrue(answer.contains("Query delay:"))
        // Clearing empties the shared Statistics, so the count reads 0 right afterwards.
        assertEquals(0, Statistics.queryCount())
    }

    @Test
    fun `the stylesheet carries all three files`() {
        val css = Dashboard.get("/stats.css").body()
        // One marker from each of the three files.
        listOf(":root", ".menu a.selected", ".page-content").forEach { assertTrue(css.contains(it)) }
        assertFalse(css.contains("unable to load"))
    }
}
