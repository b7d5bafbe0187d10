/*
 * Starts the embedded Undertow web server that serves the statistics pages, mapping each path to a
 * page class and giving each new session a JdbcSession.
 */
package nl.solvitec.jdbc

import io.undertow.Undertow
import io.undertow.server.session.InMemorySessionManager
import io.undertow.server.session.SessionManager
import nl.solvitec.jdbc.pages.CssPage
import nl.solvitec.jdbc.pages.LiveViewPage
import nl.solvitec.jdbc.pages.QueriesPage
import nl.solvitec.jdbc.pages.QueryPage
import nl.solvitec.jdbc.pages.SettingsPage
import nl.solvitec.jdbc.pages.StackPage
import nl.solvitec.jdbc.pages.StacksPage
import nl.solvitec.jdbc.pages.TransactionsPage
import nl.solvitec.partials.DefaultPartialsLogger
import nl.solvitec.partials.createPartialsServerWithClasses

/**
 * Shared logger handed to the partials server and also used for the startup message.
 */
val log = DefaultPartialsLogger()

/**
 * Returns the already started server so the caller can stop it later; the port defaults to 18080.
 */
fun startWebServer(port: Int = 18080): Undertow {
    // Sessions are held in memory only, so they do not survive a server restart.
    val sessionManager: SessionManager = InMemorySessionManager("SESSION_MANAGER")
    val server = createPartialsServerWithClasses(
        port = port,
        sessionFactory = {
            JdbcSession()
        },
        // list of all the pages
        "/queries" to QueriesPage::class,
        "/transactions" to TransactionsPage::class,
        "/live" to LiveViewPage::class,
        "/query" to QueryPage::class,
        "/stack" to StackPage::class,
        "/stacks" to StacksPage::class,
        "/settings" to SettingsPage::class,
        "/stats.css" to CssPage::class,

        log = log,
        sessionManager = sessionManager,
        contextPath = "",
    )

    log.log("Starting JDBC Stats undertow server at port $port...")
    server.start()

    return server
}
