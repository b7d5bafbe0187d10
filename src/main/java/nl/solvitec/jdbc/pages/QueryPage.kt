/*
 * Shows one recorded SQL statement together with every execution logged for it. process takes the
 * numeric id that follows "/query/" in the request path and loads that statement's executions from
 * Statistics into queryExecutions. It then calls update to re-render the pageContent partial. The
 * partial prints the SQL once, then a table with one row per execution.
 */
package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.id
import kotlinx.html.pre
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.formatSql
import nl.solvitec.jdbc.StatementData
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.onClick
import nl.solvitec.partials.web.partial

class QueryPage : BasePage<NoData>({ NoData() }, "query") {

    // Shared by process, which writes it, and the partial, which reads it; process only appends
    // and never clears it.
    var queryExecutions = mutableListOf<StatementData>()

    override fun process(): String? {
        val hash = request.getId("/query/")
        // toInt throws NumberFormatException when the path segment is not a whole number within
        // Int range.
        queryExecutions.addAll(Statistics.getQuery(hash.toInt()))
        update(pageContent)
        return null
    }

    override val pageContent: RegisteredRenderFunction by partial { _, _ ->
        div(classes = "page-content") {
            span(classes = "title") {
                h3 { +"Query" }
            }
            div {
                id = "query"

                pre {
                    +when (queryExecutions.isEmpty()) {
                        true -> ""
                        else -> queryExecutions.firstOrNull()?.sql?.formatSql() ?: "-"
                    }
                }

                table {
                    tr {
                        th {
                            a {
                                // Each header link passes a sorting key through onClick; "#
                                // Results" and the last column carry none.
                                onClick("sorting" to "query")
                                +"Time"
                            }
                        }
                        th {
                            a {
                                onClick("sorting" to "count")
                                +"Parameters"
                            }
                        }
                        th {
                            a {
                                onClick("sorting" to "min")
                                +"Duration"
                            }
                        }
                        th {
                            +"# Results"
                        }
                        th {
                        }
                    }
                    queryExecutions.forEach { query ->
                        tr {
                            // Timestamp reads start as milliseconds since the epoch and prints it
                            // as yyyy-mm-dd hh:mm:ss.fffffffff.
                            td { +Timestamp(query.start).toString() }
                            td {
                                // One line per bound parameter, as index - type - value; a
                                // statement without parameters leaves this cell empty.
                                query.parameters.forEach { param ->
                                    div { +"${param.index} - ${param.type} - ${param.value}" }
                                }
                            }
                            td { +query.duration.toDuration() }
                            td { +query.results.toString() }
                            td {
                                a {
                                    // Links to the stack page for this execution's stackHash,
                                    // labelled with its first stack line.
                                    href = "/stack/${query.stackHash}"
                                    +query.firstStackLine()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
