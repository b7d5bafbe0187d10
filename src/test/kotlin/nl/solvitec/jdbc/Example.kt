package nl.solvitec.jdbc

import java.sql.DriverManager

/**
 * Stands in for an application that loads the driver: it keeps running statements on an in-memory H2 database,
 * so the dashboard at http://localhost:18080/ has data to show.
 */
fun main() {
    // The settings after jdbc:stats: come before the H2 URL that the connection opens.
    DriverManager.getConnection("jdbc:stats:port=18080;package=nl.solvitec:jdbc:h2:mem:example").use { connection ->
        connection.createStatement().execute("create table product (id int primary key, name varchar(100), price int)")
        // Each loop pass commits as one transaction for the transactions page.
        connection.autoCommit = false

        val insert = connection.prepareStatement("insert into product (id, name, price) values (?, ?, ?)")
        val byPrice = connection.prepareStatement("select id, name from product where price < ?")
        val byId = connection.prepareStatement("select name, price from product where id = ?")

        println("JDBC Stats dashboard: http://localhost:18080/")
        var id = 0
        while (true) {
            id++
            insert.setInt(1, id)
            insert.setString(2, "product $id")
            // Prices run 0 to 99, and the byPrice bound 0 to 49, so the rows read vary.
            insert.setInt(3, id % 100)
            insert.executeUpdate()

            byPrice.setInt(1, id % 50)
            byPrice.executeQuery().use { while (it.next()) it.getString(2) }

            // Any id inserted so far, so a row is always found.
            byId.setInt(1, (1..id).random())
            byId.executeQuery().use { while (it.next()) it.getInt(2) }

            connection.commit()
            // Two passes a second.
            Thread.sleep(500)
        }
    }
}
