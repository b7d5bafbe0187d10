/*
 * Pretty-prints SQL text using the standard SQL dialect of the sql-formatter library, alongside a
 * list of lowercase clause keywords.
 */
package nl.solvitec.jdbc

import com.github.vertical_blank.sqlformatter.SqlFormatter
import com.github.vertical_blank.sqlformatter.languages.Dialect

val KEYWORDS = arrayOf(
    "select", "from", "where",
    "order by", "group by",
    "limit", "offset",
    "having"
)

fun String.formatSql(): String {
    return SqlFormatter.of(Dialect.StandardSql).format(this)
}
