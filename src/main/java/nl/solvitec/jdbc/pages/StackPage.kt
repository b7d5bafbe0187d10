/*
 * Shows one recorded call stack. process takes the hash from the path after "/stack/" and keeps it
 * in a field for the render that follows. The render shows the SQL stored for that hash,
 * formatted, and the stack as text, with "-" for each one not found in Statistics.
 */
package nl.solvitec.jdbc.pages

import kotlinx.html.div
import kotlinx.html.h3
import kotlinx.html.pre
import kotlinx.html.span
import nl.solvitec.jdbc.Statistics
import nl.solvitec.jdbc.formatSql
import nl.solvitec.jdbc.toText
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

class StackPage : BasePage<NoData>({ NoData() }, "stacks") {

    private var hash = 0

    override fun process(): String? {
        // "/stack/12345" gives hash 12345. The value must parse as an Int.
        hash = request.getId("/stack/").toInt()
        return null
    }

    override val pageContent: RegisteredRenderFunction by partial {
        div("page-content") {
            span("title") {
                h3 { +"Stack" }
            }
            pre { +(Statistics.stacksSql[hash]?.formatSql() ?: "-") }
            pre { +(Statistics.stacks[hash]?.toText() ?: "-") }
        }
    }
}
