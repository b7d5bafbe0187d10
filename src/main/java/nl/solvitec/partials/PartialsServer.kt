/*
 * Builds an Undertow server for partials pages. The client script and the event stream are
 * answered directly. Any other path is matched to a page class, and the request moves to a worker
 * thread. There a new page instance gets the parsed request, the session object kept in the HTTP
 * session and any page data decoded from the request, and then handles the exchange. Event streams
 * become PartialsConnection entries in PartialsConnections, for SenderTask to send to.
 */
package nl.solvitec.partials

import io.undertow.Undertow
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.session.SessionCookieConfig
import io.undertow.server.session.SessionManager
import io.undertow.util.Headers
import io.undertow.util.SameThreadExecutor
import io.undertow.util.StatusCodes
import java.nio.ByteBuffer
import kotlin.reflect.KClass
import nl.solvitec.partials.web.FormDataRequest
import nl.solvitec.partials.web.MultiPartDataRequest
import nl.solvitec.partials.web.PartialsConnection
import nl.solvitec.partials.web.PartialsConnections
import nl.solvitec.partials.web.PartialsPage
import nl.solvitec.partials.web.SenderTask
import nl.solvitec.partials.web.decodePageData

/**
 * The key under which the session object lives in the Undertow HTTP session. Every page request
 * from one browser session gets that same object.
 */
private const val SESSION_ATTRIBUTE = "partials-session"

/**
 * An Undertow server for the pages, each under contextPath + its path, with the client script and the event stream.
 */
fun <S : Any> createPartialsServerWithClasses(
    port: Int,
    sessionFactory: () -> S,
    vararg pages: Pair<String, KClass<out PartialsPage<S, *>>>,
    log: DefaultPartialsLogger,
    sessionManager: SessionManager,
    contextPath: String,
): Undertow {
    // A global setting, so the logger of the last server built is the one used everywhere.
    partialsLogger = log
    val sessionConfig = SessionCookieConfig()
    // Read once when the server is built. If /partials.js is missing from the classpath, the !!
    // throws and no server is built.
    val script = PartialsPage::class.java.getResourceAsStream("/partials.js")!!.use { it.readAllBytes() }

    val handler = object : HttpHandler {
        override fun handleRequest(exchange: HttpServerExchange) {
            val path = exchange.requestPath
            when (path) {
                "$contextPath/partials.js" -> {
                    exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/javascript")
                    exchange.responseSender.send(ByteBuffer.wrap(script))
                    return
                }
                "$contextPath/events" -> {
                    openEventStream(exchange)
                    return
                }
            }

            // The bare context path, with or without a slash, goes to the first page, and an empty
            // pages list makes first() throw there. Otherwise a page matches its exact path or any
            // subpath. With context "" and page "/query", both "/query" and "/query/7" match, but
            // "/queryx" does not.
            val pageClass = if (path == "$contextPath/" || path == contextPath) pages.first().second else
                pages.firstOrNull { (pagePath, _) -> path == contextPath + pagePath || path.startsWith("$contextPath$pagePath/") }?.second
            if (pageClass == null) {
                exchange.statusCode = StatusCodes.NOT_FOUND
                exchange.responseSender.send("Not found")
                return
            }
            // Undertow I/O threads must not block. dispatch runs this handler again on a worker
            // thread, where the routing above repeats and this check then passes.
            if (exchange.isInIoThread) {
                exchange.dispatch(this)
                return
            }

            // Lets the request objects below read the body with blocking I/O on this worker
            // thread.
            exchange.startBlocking()
            val request = if (exchange.requestHeaders.getFirst(Headers.CONTENT_TYPE)?.startsWith("multipart/form-data") == true)
                MultiPartDataRequest(exchange) else FormDataRequest(exchange)
            // Creates the HTTP session on the first visit, and the session cookie goes out through
            // sessionConfig.
            val httpSession = sessionManager.getSession(exchange, sessionConfig) ?: sessionManager.createSession(exchange, sessionConfig)
            @Suppress("UNCHECKED_CAST")
            val page = pageClass.java.getDeclaredConstructor().newInstance() as PartialsPage<S, Any?>
            page.request = request
            @Suppress("UNCHECKED_CAST")
            page.session = (httpSession.getAttribute(SESSION_ATTRIBUTE) ?: sessionFactory().also { httpSession.setAttribute(SESSION_ATTRIBUTE, it) }) as S
            // Page data sent back by the client replaces page.data. Without it, page.data stays as
            // the page instance set it.
            request.pageData?.let { page.data = decodePageData(it) }
            page.handleRequest(exchange)
        }
    }

    return Undertow.builder()
        .addHttpListener(port, "localhost")
        .setHandler(handler)
        .build()
}

/**
 * Keeps the response open as a server-sent event stream, fed by SenderTask from a new connection.
 */
private fun openEventStream(exchange: HttpServerExchange) {
    // A server-sent event stream. Turning off persistence closes the connection when this response
    // ends, instead of keeping it for reuse.
    exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/event-stream; charset=utf-8")
    exchange.isPersistent = false
    // The page path comes from the "path" query parameter, "/" if absent. It ties the stream to
    // the page open in the browser.
    val connection = PartialsConnection(exchange.queryParameters["path"]?.first ?: "/", exchange.responseSender)
    // Dispatching keeps the exchange open after the handler returns. With SameThreadExecutor, the
    // runnable runs on this thread once the handler has returned. Only then is the connection
    // registered and SenderTask started.
    exchange.dispatch(SameThreadExecutor.INSTANCE, Runnable {
        PartialsConnections.partialConnections[connection.id] = connection
        SenderTask.start()
    })
}
