/*
 * Represents one open event stream to a browser page, with its Undertow sender, a random id and a
 * queue of rendered HTML waiting to be sent. openEventStream stores connections in
 * PartialsConnections under that id. sendPartial renders a partial and queues the HTML, while
 * sendPartials queues HTML that is already rendered. NoOpEventCallback ignores successful sends.
 * It asks SenderTask to close the connection on an expected disconnect and logs any other I/O
 * error.
 */
package nl.solvitec.partials.web

import io.undertow.io.IoCallback
import io.undertow.io.Sender
import io.undertow.server.HttpServerExchange
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import nl.solvitec.partials.partialsLogger

/**
 * One open event stream of a page in the browser; path is the page's path.
 */
class PartialsConnection(val path: String, val sender: Sender) {
    /**
     * A random UUID, used as the key in PartialsConnections.partialConnections.
     */
    val id: String = UUID.randomUUID().toString()
    /**
     * A concurrent queue, so any thread can add HTML while another takes it out to send.
     */
    val eventQueue = ConcurrentLinkedQueue<String>()
    val eventId = AtomicLong()
    var lastSendTime = 0L
    private val open = AtomicBoolean(true)

    /**
     * Returns the flag object itself rather than its value, so callers can read and change it
     * atomically.
     */
    fun isOpen(): AtomicBoolean = open

    fun sendPartial(rrf: RegisteredRenderFunction) {
        // Rendering happens right away on the caller's thread, so only finished HTML waits in the
        // queue.
        eventQueue.add(renderPartial(UpdateFunction(rrf)))
    }

    fun sendPartials(vararg html: String) {
        // The strings are queued as given, in argument order, without rendering.
        eventQueue.addAll(html)
    }
}

object PartialsConnections {
    /**
     * Concurrent, because connections are added from the Undertow thread that opened them and may
     * be read or removed from other threads.
     */
    val partialConnections: MutableMap<String, PartialsConnection> = ConcurrentHashMap()
}

class NoOpEventCallback(private val connection: PartialsConnection) : IoCallback {

    /**
     * A finished send needs no action.
     */
    override fun onComplete(exchange: HttpServerExchange, sender: Sender) {
    }

    override fun onException(exchange: HttpServerExchange, sender: Sender, exception: IOException) {
        // An expected disconnect ends the connection through SenderTask with the exception
        // message, or "disconnected" if there is none. Any other exception is only logged.
        if (SenderTask.isExpectedDisconnect(exception)) {
            SenderTask.closeConnection(connection, exception.message ?: "disconnected")
        } else {
            partialsLogger.error(exception.message ?: "Error", exception)
        }
    }
}
