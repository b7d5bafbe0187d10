/*
 * Shows the live view page: a title, pause and clear actions, and the live query list. It also
 * handles the action parameter that clicks send back. process flips the shared Statistics pause
 * flag or clears the statistics, then re-renders only the partial that changed. Any other action
 * value re-renders the whole page content.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.span
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

class LiveViewPage : BasePage<NoData>({ NoData() }, "live") {

    override fun process(): String? {
        request.value("action") { action ->
            when(action) {
                "pause" -> {
                    Statistics.paused = !Statistics.paused
                    // Only the action bar reads the paused flag, so re-rendering it swaps the
                    // Pause and Continue labels.
                    update(pageActions)
                }
                "clear" -> {
                    Statistics.clear()
                    // Clearing changes the query list, not the buttons.
                    update(liveQueries)
                }
                else -> {
                    update(pageContent)
                }
            }
        }

        return null
    }

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div("page-content") {
            span("title") {
                h3 { +"Live view"}

                partial(pageActions)
            }

            partial(liveQueries)
        }
    }

    val pageActions: RegisteredRenderFunction by partial { _, _ ->
        span {
            // Both branches send the same toggling pause action; only the label differs.
            if (Statistics.paused) {
                span("action") {
                    onClick("action" to "pause")

                    +"Continue"
                }
            } else {
                span("action") {
                    onClick("action" to "pause")

                    +"Pause"
                }
            }
            span("action") {
                onClick("action" to "clear")

                +"Clear queries"
            }
        }
    }
}
