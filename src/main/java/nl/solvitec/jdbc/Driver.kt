/*
 * Opens connections for URLs that start with jdbc:stats:. The part up to the next colon is read as
 * Settings, and the rest is the real URL. For example, "jdbc:stats:abc:jdbc:h2:mem:x" gives
 * settings "abc" and real URL "jdbc:h2:mem:x". The real connection comes from DriverManager and
 * goes back wrapped in a ConnectionProxy. The first connect also sets up the dashboard web server.
 */
package nl.solvitec.jdbc

import io.undertow.Undertow
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger

/**
 * JDBC driver for urls of the form jdbc:stats:<settings>:<real jdbc url>. It records every statement that passes
 * to the real connection, and starts the dashboard with the first connection.
 */
class Driver : java.sql.Driver {

    companion object {
        const val URL_PREFIX = "jdbc:stats:"

        /**
         * Shared by all driver instances and guarded by locking the companion object, so only one
         * server is ever set up.
         */
        private var server: Undertow? = null

        init {
            // Runs when the class is initialized, so loading the class is enough to make
            // DriverManager know this driver.
            DriverManager.registerDriver(Driver())
        }
    }

    override fun acceptsURL(url: String?): Boolean = url?.startsWith(URL_PREFIX) == true

    override fun connect(url: String?, info: Properties?): Connection? {
        // Returning null is how a JDBC driver tells DriverManager the URL is not its kind.
        if (url == null || !acceptsURL(url)) {
            return null
        }
        val settingsAndUrl = url.substring(URL_PREFIX.length)
        // Both substring calls return the whole rest when there is no colon. "jdbc:stats:abc"
        // would give settings "abc" and real URL "abc".
        val settings = Settings(settingsAndUrl.substringBefore(":"))
        val realUrl = settingsAndUrl.substringAfter(":")

        // Overwritten on every connect, so the settings of the latest URL win.
        Statistics.packageName = settings.getPackageName()
        synchronized(Driver) {
            if (server == null) {
                // Only the first connect that finds no server uses its port. Ports in later URLs
                // have no effect.
                server = startWebServer(settings.getPort())
            }
        }

        // The properties are passed on unchanged to whichever driver accepts the real URL.
        val connection = DriverManager.getConnection(realUrl, info ?: Properties())
        return Proxy.newProxyInstance(
            Connection::class.java.classLoader,
            arrayOf(Connection::class.java),
            ConnectionProxy(connection)
        ) as Connection
    }

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = arrayOf()

    override fun getMajorVersion(): Int = 1

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = throw SQLFeatureNotSupportedException()
}
