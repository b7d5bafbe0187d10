/*
 * Parses a non-multipart form body on construction, copying each field's first value into data
 * while the page-data field goes to pageData instead.
 */
package nl.solvitec.partials.web

import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.form.FormData
import io.undertow.server.handlers.form.FormParserFactory

/**
 * Form data request parser wrapper for non multipart requests
 */
class FormDataRequest(exchange: HttpServerExchange) : Request(exchange) {

    override val data: MutableMap<String, String> = mutableMapOf()

    init {
        val defaultParser = FormParserFactory.builder().build()
        val parser = defaultParser.createParser(exchange)
        parser?.setCharacterEncoding("utf-8")
        // When no parser is created, an empty FormData stands in, leaving data empty and pageData
        // untouched.
        val formData = parser?.parseBlocking() ?: FormData(0)

        for (name in formData) {

            if (name != "page-data") {
                data[name] = formData[name]?.firstOrNull()?.value ?: ""
            } else {

                pageData = formData[name]?.firstOrNull()?.value

            }

        }
    }

}
