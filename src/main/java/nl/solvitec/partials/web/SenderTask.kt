/*
 * Runs one background daemon thread that drains each connection's event queue and writes
 * Server-Sent Events frames to its sender. Each pass copies the shared connection map and drops
 * closed connections. For each open connection it sends at most one queued event, or a keep-alive
 * comment after 10 s of silence, and it pushes an empty partial after 50 s. The loop sleeps 10 ms
 * only when no event was sent, so busy queues drain without pause.
 */
package nl.solvitec.partials.web

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import nl.solvitec.partials.partialsLogger

object SenderTask : Runnable {

    /**
     * A terminated Thread cannot be started again, so start() swaps in a new one.
     */
    private var thread = Thread(this)
    val running = AtomicBoolean(false)

    fun start() {
        // Locking keeps two concurrent start() calls from both starting the same thread. Starting
        // a thread twice throws IllegalThreadStateException.
        synchronized(this) {
            if (!thread.isAlive) {
                if (thread.state == Thread.State.TERMINATED) {
                    thread = Thread(this)
                }
                // The daemon flag must be set before start(); setting it afterwards throws.
                thread.isDaemon = true
                thread.start()
            }
        }
    }

    override fun run() {
        running.set(true)

        while (running.get()) {
            try {
                var moreEvents = false
                // Iterating a copy lets the loop remove entries from the shared map without
                // changing the collection being walked.
                val partialConnections = ArrayList<PartialsConnection>(PartialsConnections.partialConnections.values)

                for (partialsConnection in partialConnections) {
                    if (partialsConnection.isOpen().get() == false) {
                        PartialsConnections.partialConnections.remove(partialsConnection.id)
                    } else {
                        try {
                            partialsConnection.eventQueue.poll()?.run {
                                val eventId: Long = partialsConnection.eventId.incrementAndGet()
                                // A raw newline would end the SSE data line early. So
                                // "<p>\nhi</p>" is sent as "<p>hi</p>".
                                val eventStr = replace("\n", "")

                                // With eventId 5 this gives "id: 5\ndata: ...\n\n"; the blank line
                                // ends the event.
                                val msg = "id: $eventId\n" +
                                        "data: $eventStr\n\n"
                                val buffer = ByteBuffer.wrap(msg.toByteArray())
                                // The timestamp is set before sending, so both idle timers restart
                                // even if the send fails.
                                partialsConnection.lastSendTime = System.currentTimeMillis()
                                try {
                                    partialsConnection.sender.send(buffer, NoOpEventCallback(partialsConnection))
                                } catch (wse: IOException) {
                                    // A broken pipe is only logged here. Other IOExceptions reach
                                    // the catch below, which marks the connection closed.
                                    if (wse.message?.contains("Broken pipe") == true) {
                                        partialsLogger.trace("Connection ${partialsConnection.id} closed due to broken pipe: ${wse.message}")
                                    } else {
                                        throw wse
                                    }
                                }
                                // Skips the sleep so the next queued event goes out on the next
                                // pass.
                                moreEvents = true
                            } ?: run {
                                // Send an SSE comment as keep-alive when idle for a while
                                if ((partialsConnection.lastSendTime + 10000) < System.currentTimeMillis()) {
                                    // With lastSendTime 1000 and now 11001, 11000 < 11001, so a
                                    // heartbeat is sent.
                                    partialsConnection.lastSendTime = System.currentTimeMillis()
                                    val heartbeatBuffer = ByteBuffer.wrap(": keep-alive\n\n".toByteArray())
                                    partialsConnection.sender.send(heartbeatBuffer, NoOpEventCallback(partialsConnection))
                                }
                            }
                        } catch (e: Throwable) {
                            // Any failure marks the connection closed; the next pass removes it
                            // from the map.
                            partialsConnection.isOpen().set(false)
                            partialsLogger.error(e.message ?: "Error", e)
                        }
                    }

                    // Push an empty partial when nothing was sent for a long time
                    if ((partialsConnection.lastSendTime + 50000) < System.currentTimeMillis()) {
                        // This check sits outside the open/closed branch, so it runs for every
                        // connection in the copy.
                        partialsConnection.sendPartials("<div></div>")
                    }
                }

                if (!moreEvents) {
                    Thread.sleep(10)
                }
            } catch (e: Throwable) {
                // Catching everything keeps the loop alive after any error, including an
                // interrupted sleep.
                partialsLogger.error(e.message ?: "Error", e)
            }
        }
    }

    /**
     * Walks the cause chain recursively. Returns true at the first ClosedChannelException or at a
     * message containing "Broken pipe" or "Connection reset by peer". A null cause ends the walk
     * with false.
     */
    internal fun isExpectedDisconnect(exception: Throwable?): Boolean {
        if (exception == null) return false

        if (exception is ClosedChannelException) {
            return true
        }

        val message = exception.message ?: ""
        if (message.contains("Broken pipe") ||
            message.contains("Connection reset by peer")
        ) {
            return true
        }

        return isExpectedDisconnect(exception.cause)
    }

    internal fun closeConnection(connection: PartialsConnection, reason: String) {
        // The connection is flagged closed before it is removed, so code still holding it sees it
        // as closed.
        connection.isOpen().set(false)
        PartialsConnections.partialConnections.remove(connection.id)
        partialsLogger.trace("Connection ${connection.id} closed: $reason")
    }

}
