/*
 * Serves one stylesheet built from three CSS files on the classpath, without going through the
 * partials rendering path. handleRequest sets the content type and sends the combined text. Each
 * file is preceded by a banner comment naming its path. A missing file adds a placeholder comment
 * rather than failing.
 */
package nl.solvitec.jdbc.pages

import io.undertow.server.HttpServerExchange
import io.undertow.util.Headers
import nl.solvitec.jdbc.JdbcSession
import nl.solvitec.partials.tag.IdInjectConsumer
import nl.solvitec.partials.web.NoData
import nl.solvitec.partials.web.PartialsPage

class CssPage : PartialsPage<JdbcSession, NoData>({ NoData() }) {

    private val cssFiles = arrayOf(
        "/stats/css/root.css",
        "/stats/css/menu.css",
        "/stats/css/main.css"
    )

    override fun handleRequest(exchange: HttpServerExchange) {
        exchange.responseHeaders.put(Headers.CONTENT_TYPE, "text/css")
        exchange.responseSender.send(generateCss())
    }

    override fun IdInjectConsumer.content(exchange: HttpServerExchange) {
        // Throws if called, because this page writes its whole response in handleRequest.
        throw IllegalStateException("Not used in CssPage")
    }

    private fun generateCss(): String =
        buildString {
            for (file in cssFiles) {
                append("\n/* --- $file --- */\n")
                append(loadCssFile(file))
            }
        }

    private fun loadCssFile(resource: String): String {
        // This default is kept when getResourceAsStream returns null; use closes the stream after
        // it is read.
        var result = "/* unable to load $resource */\n"

        javaClass.getResourceAsStream(resource)?.use {
            result = it.readAllBytes().toString(Charsets.UTF_8)
        }

        return result
    }
}
