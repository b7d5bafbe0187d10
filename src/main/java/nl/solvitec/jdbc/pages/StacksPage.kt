/*
 * Lists every hash in Statistics.stacks, each with the SQL stored for it and the first line of its
 * stack. The stack line links to the single stack page under "/stack/<hash>".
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
import nl.solvitec.jdbc.StatementData
import nl.solvitec.jdbc.Statistics
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class StacksPage : BasePage<NoData>({ NoData() }, "stacks") {

    override val pageContent: RegisteredRenderFunction by partial {
        div("page-content") {
            span("title") {
                h3 { +"Stacks" }
            }
            table {
                tr {
                    th { +"Query" }
                    th { +"Called from" }
                }
                Statistics.stacks.keys.forEach { hash ->
                    val statement = StatementData(Statistics.stacksSql[hash] ?: "-").apply { stackHash = hash }
                    tr {
                        td { +statement.sql }
                        // The link uses the same "/stack/" prefix that StackPage.process strips.
                        td { a(href = "/stack/$hash") { +statement.firstStackLine() } }
                    }
                }
            }
        }
    }
}
