/*
 * Records one executed statement: its SQL and hash, parameters ordered by index, timing, error,
 * row count, and a stack hash used to find the first frame in the configured package.
 */
package nl.solvitec.jdbc

import java.sql.SQLException
import java.util.TreeSet

class StatementData(sql: String = "") {
    var sql: String = sql
        set(value) {
            field = value
            hash = value.hashCode()
        }
    var hash: Int = sql.hashCode()
    var parameters = TreeSet<Parameter>(Comparator { o1, o2 -> compareValues(o1.index, o2.index) })
    var duration = 0L
    var start = System.currentTimeMillis()
    var exception: SQLException? = null
    var stackHash = 0
    var results = 0

    fun firstStackLine(): String {
        return Statistics.stacks[stackHash]
            ?.firstOrNull { it.className.startsWith(Statistics.packageName) }
            ?.className ?: "-"
    }
}
