/*
 * Acts as a dynamic-proxy handler for a ResultSet, forwarding every call to the real result set
 * while recording SQL failures and counting returned rows in the shared StatementData.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

class ResultSetProxy(
    private val connection: ConnectionProxy,
    private val statement: Statement,
    private val instance: ResultSet,
    private val currentStatementData: StatementData

) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        val result: Any? = try {
            method.invoke(instance, *(args ?: emptyArray<Any>()))

        } catch (e: InvocationTargetException) {
            (e.targetException as? SQLException)?.let { currentStatementData.exception = it }
            // Rethrows the underlying exception rather than the reflection wrapper, so callers see
            // the driver's own error.
            throw e.targetException
        }

        if (method.name == "next" && result == true) {
            currentStatementData.results++
        }

        return result
    }
}
