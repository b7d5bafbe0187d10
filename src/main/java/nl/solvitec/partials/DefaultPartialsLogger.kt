package nl.solvitec.partials

import nl.solvitec.partials.web.PartialConfig

/**
 * The partials logger in use, set by the server to the one it is given.
 */
var partialsLogger = DefaultPartialsLogger()

/**
 * Largest upload, in bytes, that a multipart request accepts.
 */
var maximumRequestSize: Long = 10L * 1024 * 1024

class DefaultPartialsLogger {

    fun log(message: String) {
        println(message)
    }

    fun trace(message: String) {
        if (PartialConfig.debug) {
            println(message)
        }
    }

    fun error(message: String, throwable: Throwable) {
        System.err.println(message)
        throwable.printStackTrace()
    }
}
