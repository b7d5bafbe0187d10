/*
 * Renders a table of up to LIVE_QUERIES recent statements taken from Statistics.getLastQueries.
 * Each row shows the start time, the SQL linked to its query page by hash, the duration and the
 * result count. As a registered partial, it can be rendered and sent on its own.
 */
package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.a
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * The number of rows asked from getLastQueries.
 */
const val LIVE_QUERIES = 50

/**
 * The newest recorded statements first.
 */
val liveQueries: RegisteredRenderFunction by partial {
    table {
        tr {
            th { +"Time" }
            th { +"Query" }
            th { +"Duration" }
            th { +"# Results" }
        }
        Statistics.getLastQueries(LIVE_QUERIES).forEach { query ->
            tr {
                // Timestamp reads start as milliseconds since the epoch. Duration goes through
                // toDuration, which expects nanoseconds.
                td { +Timestamp(query.start).toString() }
                td { a(href = "/query/${query.hash}") { +query.sql } }
                td { +query.duration.toDuration() }
                td { +query.results.toString() }
            }
        }
    }
}
