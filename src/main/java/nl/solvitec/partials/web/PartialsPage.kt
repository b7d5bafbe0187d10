/*
 * Serves one page over Undertow: every request first runs process(), which may answer with a
 * redirect instead. Otherwise a GET renders content() as a whole document, and a POST renders only
 * the partials that process() queued through update(), in the order they were queued. Both answers
 * end with the page data, which is Java-serialized into a Base64 hidden input, and decodePageData
 * reads it back under a class filter.
 */
package nl.solvitec.partials.web

import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.util.Headers
import io.undertow.util.Methods
import io.undertow.util.StatusCodes
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Base64
import kotlinx.html.InputType
import kotlinx.html.id
import kotlinx.html.input
import kotlinx.html.script
import kotlinx.html.stream.createHTML
import nl.solvitec.partials.tag.IdInjectConsumer

/**
 * A page: a plain GET renders it whole, a click's POST renders only the partials that process() updates.
 */
abstract class PartialsPage<S : Any, D>(dataFactory: () -> D) : HttpHandler {

    lateinit var request: Request
    lateinit var session: S
    var data: D = dataFactory()

    /**
     * Partials queued by update() while process() runs; only a POST answers them, each rendered on
     * its own with its id on its root element.
     */
    private val updates = mutableListOf<UpdateFunction>()

    /**
     * Called first on every request; a URL to redirect to, or null.
     */
    open fun process(): String? = null

    fun update(rrf: RegisteredRenderFunction) {
        updates.add(UpdateFunction(rrf))
    }

    abstract fun IdInjectConsumer.content(exchange: HttpServerExchange)

    override fun handleRequest(exchange: HttpServerExchange) {
        val redirect = process()
        if (redirect != null) {
            exchange.statusCode = StatusCodes.FOUND
            exchange.responseHeaders.put(Headers.LOCATION, redirect)
            exchange.endExchange()
            return
        }

        // A POST with nothing queued answers only the page-data input.
        val html = if (exchange.requestMethod == Methods.POST) {
            updates.joinToString("") { renderPartial(it) } + pageData()
        } else {
            val page = IdInjectConsumer().apply { content(exchange) }.finalize()
            // The page data and the script go just before the last "</body>": with
            // "<html><body>x</body></html>" they land right after "x", and a page without
            // "</body>" gets them at its end.
            val end = page.lastIndexOf("</body>").takeIf { it >= 0 } ?: page.length
            "<!DOCTYPE html>" + page.substring(0, end) + pageData() +
                createHTML().script(src = "/partials.js") {} + page.substring(end)
        }
        exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/html; charset=utf-8")
        exchange.responseSender.send(html)
    }

    private fun pageData(): String {
        val bytes = ByteArrayOutputStream()
        // writeObject throws NotSerializableException when data is not Serializable; NoData
        // implements it so a page without data can still be written.
        ObjectOutputStream(bytes).use { it.writeObject(data) }
        return createHTML().input {
            id = "page-data"
            type = InputType.hidden
            value = Base64.getEncoder().encodeToString(bytes.toByteArray())
        }
    }
}

/**
 * Page data comes back from the browser, so only the project's own classes and the java.lang values they hold are read.
 */
internal fun decodePageData(pageData: String): Any? =
    ObjectInputStream(ByteArrayInputStream(Base64.getDecoder().decode(pageData))).use {
        // The filter has to be set before anything is read: it admits nl.solvitec and its
        // subpackages and the classes of java.lang, and "!*" rejects every other class, so
        // readObject then throws InvalidClassException.
        it.objectInputFilter = ObjectInputFilter.Config.createFilter("nl.solvitec.**;java.lang.*;!*")
        it.readObject()
    }
