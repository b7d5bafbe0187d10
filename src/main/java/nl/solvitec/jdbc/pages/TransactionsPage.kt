/*
 * Lists the recorded transactions from Statistics.transactions, in the reverse of the order
 * elements() returns them. Each row shows when the first statement started, how many statements
 * there were, their summed duration and every statement's SQL linked to its query page.
 */
package nl.solvitec.jdbc.pages

import java.sql.Timestamp
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.tr
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class TransactionsPage : BasePage<NoData>({ NoData() }, "transactions") {

    override val pageContent: RegisteredRenderFunction by partial {
        div("page-content") {
            span("title") {
                h3 { +"Transactions" }
            }
            table {
                tr {
                    th { +"Start" }
                    th { +"Statements" }
                    th { +"Duration" }
                    th { +"Queries" }
                }
                // elements() is reversed before rendering, so the table runs from the end of that
                // sequence to its start.
                Statistics.transactions.elements().reversed().forEach { transaction ->
                    tr {
                        // first() needs a non-empty transaction. ConnectionProxy only logs lists
                        // that are not empty.
                        td { +Timestamp(transaction.first().start).toString() }
                        td { +transaction.size.toString() }
                        // This adds up statement durations only. Time between statements is not
                        // counted, so it can be shorter than the span from first start to last
                        // end.
                        td { +transaction.sumOf { it.duration }.toDuration() }
                        td {
                            transaction.forEach { statement ->
                                div { a(href = "/query/${statement.hash}") { +statement.sql } }
                            }
                        }
                    }
                }
            }
        }
    }
}
