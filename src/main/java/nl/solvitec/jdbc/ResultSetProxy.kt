package nl.solvitec.jdbc

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

class ResultSetProxy(
    private val connection: ConnectionProxy,
    private val statement: Statement,
    private val instance: ResultSet,
    private var currentStatementData: StatementData

) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        val result: Any? = try {
            method.invoke(instance, *(args ?: emptyArray<Any>()))

        } catch (se: SQLException) {
            currentStatementData.exception = se
        }

        if (method.name == "next") {
            currentStatementData.results++
        }

        return result
    }
}
