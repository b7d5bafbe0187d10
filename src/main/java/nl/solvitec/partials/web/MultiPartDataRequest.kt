/*
 * Parses a multipart form body on construction, splitting fields into text values in data and
 * uploads in files, with page-data routed to pageData. Every value of a repeated field is visited,
 * so the last one wins.
 */
package nl.solvitec.partials.web

import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.form.FormData
import io.undertow.server.handlers.form.FormParserFactory
import io.undertow.server.handlers.form.MultiPartParserDefinition
import nl.solvitec.partials.maximumRequestSize

/**
 * Form data request parser wrapper for multipart requests.
 */
class MultiPartDataRequest(exchange: HttpServerExchange) : Request(exchange) {

    override val multipart: Boolean = true
    override val data: MutableMap<String, String> = mutableMapOf()
    override val files: MutableMap<String, FormData.FormValue> = mutableMapOf()

    init {
        val mp = MultiPartParserDefinition()
        // Caps the size of each uploaded file at maximumRequestSize.
        mp.maxIndividualFileSize = maximumRequestSize
        val defaultParser = FormParserFactory.builder().addParser(mp).build()
        val parser = defaultParser.createParser(exchange)
        parser?.setCharacterEncoding("utf-8")
        val formData = parser?.parseBlocking() ?: FormData(0)

        for (name in formData) {

            formData[name]?.forEach { formValue ->
                if (name != "page-data") {
                    if (formValue.isFileItem) {
                        files[name] = formValue
                    } else {
                        data[name] = formValue.value ?: ""
                    }
                } else {
                    // A page-data upload is read fully and decoded as UTF-8, so page data may
                    // arrive either as a plain field or as a file.
                    pageData = if (formValue.isFileItem)
                        formValue.fileItem.inputStream.readBytes().toString(Charsets.UTF_8)
                    else
                        formValue.value
                }
            }

        }

    }

}
