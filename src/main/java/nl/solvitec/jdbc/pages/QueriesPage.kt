/*
 * Lists each distinct query with its count and timing figures, in a table that can be sorted by
 * any column. Rows come from Statistics.queryCount, which maps each hash to a counter and is
 * joined with its SQL and Stats through findQueryByHash. Header links post a "sorting" key.
 * process keeps the chosen column and direction in the page data, then asks for only pageContent
 * to be re-rendered.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Stats
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

/**
 * One table row, built fresh on every render.
 */
private class QueryRow(val hash: Int, val count: Int, val sql: String, val stats: Stats)

/**
 * The first element of each triple is the key posted by the header links and stored in
 * data.sorting. pageContent looks it up with first(), which throws if data.sorting holds a key not
 * in this list.
 */
private val columns = listOf<Triple<String, String, Comparator<QueryRow>>>(
    Triple("query", "Query", compareBy { it.sql }),
    Triple("count", "Count", compareBy { it.count }),
    Triple("min", "Min", compareBy { it.stats.min }),
    Triple("max", "Max", compareBy { it.stats.max }),
    Triple("avg", "Avg", compareBy { it.stats.avg })
)

class QueriesPage : BasePage<SortData>({ SortData() }, "queries") {

    override fun process(): String? {
        request.value("sorting") { sorting ->
            if (data.sorting == sorting) {
                data.ascending = !data.ascending
            } else {
                data.sorting = sorting
                // Switching to a new column always starts descending.
                data.ascending = false
            }
            // Only the table partial is rendered again. The frame around it stays as it is.
            update(pageContent)
        }

        return null
    }

    override val pageContent: RegisteredRenderFunction by partial {
        val comparator = columns.first { it.first == data.sorting }.third
        // Each counter is read once here, so the table is a snapshot even while counts keep
        // rising.
        val rows = Statistics.queryCount.map { (hash, count) ->
            val (sql, stats) = Statistics.findQueryByHash(hash)
            QueryRow(hash, count.get(), sql, stats)
        }.sortedWith(if (data.ascending) comparator else comparator.reversed())

        div("page-content") {
            span("title") {
                h3 { +"Queries" }
            }
            table {
                tr {
                    columns.forEach { (key, label) ->
                        th {
                            a {
                                // With key "count", this writes data-click="sorting=count".
                                onClick("sorting" to key)
                                +label
                                if (key == data.sorting) {
                                    +(if (data.ascending) " ▲" else " ▼")
                                }
                            }
                        }
                    }
                }
                rows.forEach { row ->
                    tr {
                        td { a(href = "/query/${row.hash}") { +row.sql } }
                        td { +row.count.toString() }
                        td { +row.stats.min.toDuration() }
                        td { +row.stats.max.toDuration() }
                        td { +row.stats.avg.toDuration() }
                    }
                }
            }
        }
    }
}
