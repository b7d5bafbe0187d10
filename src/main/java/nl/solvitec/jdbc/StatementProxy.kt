/*
 * Forwards every call on a wrapped JDBC Statement to the real statement and records it. Indexed
 * setter calls add parameters to the current StatementData. Execute calls complete that record
 * with sql, exception and duration, pass it to Statistics and the connection, then replace it with
 * a new record. Closing, or executing a bare commit, logs the connection's transaction, and
 * ResultSet results are wrapped in a ResultSetProxy.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

class StatementProxy(private val connection: ConnectionProxy,
                     private val instance: Statement,
                     private var currentStatementData: StatementData) 
    : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        val start = System.nanoTime()
        var exception: SQLException? = null
        val result = try {
            method
                .invoke(instance, *(args ?: arrayOf()))

        } catch (e: InvocationTargetException) {
            // Only an SQLException is held back, so the call is still recorded before it is
            // rethrown below; any other failure propagates at once and is not recorded.
            exception = e.targetException as? SQLException ?: throw e.targetException
        }
        // Captured before the record is replaced further down, so a returned ResultSet stays
        // linked to the execution that produced it.
        val statementData = currentStatementData

        when {
            method.name.startsWith("set") -> {
                // Matches calls such as setString(1, "a"), which give Parameter(1,
                // "java.lang.String", "a"); the type is the declared parameter type, and
                // one-argument setters such as setFetchSize(int) are skipped.
                if (args != null && args.size >= 2 && args[0] is Int) {
                    val type = method.parameters[1].type.name

                    val parameter = Parameter(args[0] as Int, type, args[1])

                    currentStatementData.parameters.add(parameter)
                }
            }
            method.name == "close" -> {
                connection.logTransaction()
            }
            method.name == "executeQuery"
                    || method.name == "execute"
                    || method.name == "executeUpdate"
                    || method.name == "executeLargeUpdate" -> {
                var commit = false
                if (args != null && args.isNotEmpty()) {
                    val sqlValue = args[0]
                    if (sqlValue is String) {
                        currentStatementData.sql = sqlValue
                        // Only the bare word matches after trimming and lowercasing: " COMMIT "
                        // does, "commit;" does not.
                        val sqlCommit = sqlValue.trim().lowercase()
                        // Todo: need a fast and smarter way to detect 'commit'
                        if ("commit" == sqlCommit) {
                            commit = true
                        }
                    }
                }

                currentStatementData.exception = exception
                currentStatementData.duration = System.nanoTime() - start
                Statistics.logPreparedStatement(currentStatementData)
                connection.addStatement(currentStatementData)
                // The next record is built from this sql, so a later execute without a sql
                // argument starts from it.
                currentStatementData = StatementData(currentStatementData.sql)

                if (commit) {
                    connection.logTransaction()
                }
            }
        }

        if (exception != null) {
            throw exception
        } else if (result is ResultSet) {
            return Proxy.newProxyInstance(
                ResultSet::class.java.classLoader,
                arrayOf(ResultSet::class.java),
                ResultSetProxy(connection, instance, result, statementData)
            )
        } else {
            return result
        }
    }
}
