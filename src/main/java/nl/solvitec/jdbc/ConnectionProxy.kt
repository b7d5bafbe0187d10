/*
 * Wraps a real JDBC connection so each statement it creates can be followed and grouped into
 * transactions. Every call is passed to the real connection first. Statements that come back are
 * wrapped in their own proxy, which gets this handler and a StatementData built from the SQL.
 * StatementData collected through addStatement waits in a list guarded by its own lock. Commit,
 * rollback or close sends that list to Statistics as one transaction.
 */
package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.Statement

class ConnectionProxy(private val instance: Connection) : InvocationHandler {

    private val transaction = ArrayList<StatementData>()

    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
        val result = try {
            // Methods without parameters get null args, so an empty array is spread in their
            // place.
            method.invoke(instance, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            // Reflection wraps anything the real method throws; unwrapping it lets callers see the
            // original SQLException.
            throw e.targetException
        }

        when (method.name) {
            "createStatement", "prepareStatement", "prepareCall" -> {
                // The proxy implements the declared return type, so it covers Statement,
                // PreparedStatement and CallableStatement alike. The first argument is taken as
                // the SQL, and createStatement() gets "".
                return Proxy.newProxyInstance(
                    method.returnType.classLoader,
                    arrayOf(method.returnType),
                    StatementProxy(this, result as Statement, StatementData(args?.firstOrNull() as? String ?: ""))
                )
            }
            "commit", "rollback", "close" -> {
                // This runs only after the real call returned normally. If commit or rollback
                // throws, the statements stay in the list.
                logTransaction()
            }
        }

        return result
    }

    fun addStatement(statementData: StatementData) {
        synchronized(transaction) {
            transaction.add(statementData)
        }
    }

    fun logTransaction() {
        synchronized(transaction) {
            if (transaction.isNotEmpty()) {
                // A copy is handed over, so clearing the list afterwards leaves the logged
                // transaction whole.
                Statistics.logTransaction(ArrayList(transaction))
                transaction.clear()
            }
        }
    }
}
