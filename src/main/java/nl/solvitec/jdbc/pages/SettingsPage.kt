/*
 * Shows a settings page where the user picks a query delay from fixed choices or clears collected
 * statistics. Clicks pair the keys "delay" or "action" with values that process reads back.
 * Process then updates the shared Statistics state and refreshes the settings partial, so the
 * highlighted delay follows the new value. PageContent embeds that same partial.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.classes
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.label
import kotlinx.html.span
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

class SettingsPage : BasePage<NoData>({ NoData() }, "settings") {

    override fun process(): String? {
        request.value("delay") {
            // A non-numeric value makes toLong throw. The delay options below only send whole
            // numbers.
            Statistics.queryDelayInNano.set( it.toLong() )
            update( settings )
        }

        request.value("action") {
            // Any other action value clears nothing but still refreshes the settings.
            if( it == "clear" ) {
                Statistics.clear()
            }

            update( settings )
        }

        return null
    }

    override val pageContent by partial {
        div("page-content") {
            span("title") {
                h3 {
                    +"Settings"
                }
                span("action") {
                    onClick("action" to "clear")
                    +"Clear queries"
                }
            }
            partial(settings)
        }
    }

    val settings by partial {
        div {
            div {
                label {
                    +"Query delay:"
                }
            }
            div() {
                val currentDelay = Statistics.queryDelayInNano.get()

                // Each delay is in nanoseconds, so "1 ms" is 1_000_000. The label is shown and the
                // number is sent back.
                listOf(
                    "none" to 0L,
                    "500 us" to 500_000L,
                    "1 ms" to 1_000_000L,
                    "5 ms" to 5_000_000L,
                    "10 ms" to 10_000_000L,
                    "25 ms" to 25_000_000L,
                    "50 ms" to 50_000_000L,
                    "75 ms" to 75_000_000L,
                    "100 ms" to 100_000_000L,
                    "250 ms" to 250_000_000L,
                    "500 ms" to 500_000_000L
                ).forEach { (label, delay) ->
                    span("delay") {
                        // The match must be exact, so a delay set outside this list highlights no
                        // option.
                        if( currentDelay == delay ) {
                            classes += "selected"
                        }

                        onClick("delay" to delay.toString())
                        +label
                    }
                }
            }
        }
    }
}
