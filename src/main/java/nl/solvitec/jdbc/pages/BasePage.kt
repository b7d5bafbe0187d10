/*
 * Builds the shared frame of the dashboard pages on top of PartialsPage with a JdbcSession. Each
 * page gets a head with the stylesheet, a menu bar and a summary line from Statistics. The
 * subclass's pageContent is rendered last as a partial. Because of that, the content carries its
 * own id and can be re-rendered and replaced alone, while the menu and summary stay as first
 * rendered.
 */
package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import java.util.Locale
import kotlinx.html.a
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.head
import kotlinx.html.html
import kotlinx.html.link
import kotlinx.html.title
import nl.solvitec.jdbc.JdbcSession
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.tag.IdInjectConsumer
import nl.solvitec.partials.web.PartialsPage
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * Each pair is a path segment and its label, in menu order. A page's menu argument must equal one
 * of these segments to be marked selected. StackPage and StacksPage both pass "stacks".
 */
private val menuItems = listOf(
    "queries" to "Queries",
    "transactions" to "Transactions",
    "live" to "Live view",
    "stacks" to "Stacks",
    "settings" to "Settings"
)

/**
 * The frame of every dashboard page: menu, statistics line and the page's own content.
 */
abstract class BasePage<D>(dataFactory: () -> D, private val menu: String) : PartialsPage<JdbcSession, D>(dataFactory) {

    abstract val pageContent: RegisteredRenderFunction

    override fun IdInjectConsumer.content(exchange: HttpServerExchange) {
        html {
            head {
                title("JDBC Stats")
                link(rel = "stylesheet", href = "/stats.css")
            }
            body {
                div("menu") {
                    menuItems.forEach { (item, label) ->
                        a(href = "/$item", classes = if (item == menu) "selected" else null) { +label }
                    }
                }
                div("info") {
                    +"${Statistics.queryCount()} queries: ${Statistics.duration()}"
                }
                // The render function's id is put on its root element, so a later update of
                // pageContent can find and replace exactly that element.
                partial(pageContent)
            }
        }
    }
}

/**
 * A duration in nanoseconds, written in milliseconds.
 */
fun Long.toDuration(): String = String.format(Locale.ROOT, "%.3f ms", this / 1_000_000.0)
