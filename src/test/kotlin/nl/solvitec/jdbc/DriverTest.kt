/*
 * Checks the stats driver through Dashboard's connections and the Statistics they fill. It covers
 * statements with their parameters, rows read and exceptions, transactions recorded on commit, and
 * totals kept under concurrent logging, plus the MaxSizeArray and Settings helpers. Statistics is
 * shared by the whole run, so the tests read the newest record of their own statement rather than
 * fixed totals.
 */
package nl.solvitec.jdbc

import java.sql.SQLException
import kotlin.concurrent.thread
import nl.solvitec.jdbc.Dashboard.connect
import org.h2.jdbc.JdbcSQLSyntaxErrorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DriverTest {

    @Test
    fun `records statements with their parameters and rows read`() {
        // The in-memory database outlives each connection, which is why the table is created with
        // "if not exists".
        connect().use { connection ->
            connection.createStatement().execute("create table if not exists item (id int, name varchar(20))")
            val insert = "insert into item values (?, ?)"
            connection.prepareStatement(insert).use {
                it.setInt(1, 7)
                it.setString(2, "seven")
                it.executeUpdate()
            }
            val select = "select name from item where id = ?"
            connection.prepareStatement(select).use {
                it.setInt(1, 7)
                it.executeQuery().use { rows -> while (rows.next()) rows.getString(1) }
            }

            // Records are looked up by the hash of the SQL text, and last() is the newest
            // execution of that text.
            val inserted = Statistics.getQuery(insert.hashCode()).last()
            assertEquals(listOf(1 to 7, 2 to "seven"), inserted.parameters.map { it.index to it.value })
            // results counts the rows read through next(), here the single row with id 7.
            assertEquals(1, Statistics.getQuery(select.hashCode()).last().results)
            assertNull(inserted.exception)
        }
    }

    @Test
    fun `a failing statement throws the driver's exception and is recorded with it`() {
        connect().use { connection ->
            val sql = "select * from no_such_table"
            val thrown = assertThrows<JdbcSQLSyntaxErrorException> { connection.createStatement().executeQuery(sql) }
            // The recorded exception is the very instance thrown to the caller, not a wrapper.
            assertSame(thrown, Statistics.getQuery(sql.hashCode()).last().exception)
            // Malformed SQL already fails at prepareStatement, before anything is executed.
            assertThrows<SQLException> { connection.prepareStatement("select from") }
        }
    }

    @Test
    fun `a failing setter throws once and leaves the statement usable`() {
        connect().use { connection ->
            connection.prepareStatement("select ?").use {
                // Index 5 lies outside the single parameter of "select ?", yet index 1 can still
                // be set afterwards.
                assertThrows<SQLException> { it.setInt(5, 1) }
                it.setInt(1, 1)
                it.executeQuery().use { rows -> assertTrue(rows.next()) }
            }
        }
    }

    @Test
    fun `statements logged from several threads at once are all counted`() {
        (1..4).map { thread { repeat(5000) { Statistics.logPreparedStatement(StatementData("select 1")) } } }.forEach { it.join() }
        // The totals are compared with each other rather than with 4 × 5000 = 20000, because other
        // tests log into the same Statistics; after the concurrent logging they must still agree.
        assertEquals(Statistics.queryCount(), Statistics.queryCount.values.sumOf { it.get() })
        assertEquals(Statistics.queryCount(), Statistics.getQueries().size)
    }

    @Test
    fun `a commit records one transaction with its statements`() {
        connect().use { connection ->
            connection.autoCommit = false
            val statement = connection.createStatement()
            statement.execute("create table if not exists account (id int)")
            statement.execute("insert into account values (1)")
            connection.commit()

            // The commit records its statements in execution order; transactions.last() is
            // nullable, hence the !!.
            assertEquals(
                listOf("create table if not exists account (id int)", "insert into account values (1)"),
                Statistics.transactions.last()!!.map { it.sql }
            )
        }
    }

    @Test
    fun `MaxSizeArray keeps the newest elements in order once it wraps`() {
        val array = MaxSizeArray<Int>(3)
        assertNull(array.oldest())
        (1..5).forEach { array.add(it) }
        // With capacity 3, adding 1 to 5 overwrites 1 and 2, leaving 3, 4, 5 oldest first.
        assertEquals(listOf(3, 4, 5), array.elements())
        // Index -1 counts from the newest end, so it reads 5, the same as index 2.
        assertEquals(listOf(3, 5, 5), listOf(array[0], array[-1], array[2]))
        assertEquals(listOf(3, 3, 5), listOf(array.oldest(), array.first(), array.last()))
    }

    @Test
    fun `settings take their values and fall back to defaults`() {
        val settings = Settings("port=9090;package=com.example")
        assertEquals(9090 to "com.example", settings.getPort() to settings.getPackageName())
        // An empty string gives the default port 18080, and "port" without a value still leaves
        // the package at its empty default.
        assertEquals(18080 to "", Settings("").getPort() to Settings("port;other=1").getPackageName())
    }
}
