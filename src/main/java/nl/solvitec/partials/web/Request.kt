/*
 * Wraps an Undertow exchange for request handlers: subclasses supply the parameter map, and the
 * typed getters read from it while the path helpers split or trim the relative path.
 */
package nl.solvitec.partials.web

import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.form.FormData

abstract class Request(val exchange: HttpServerExchange) {
    open val multipart: Boolean = false
    val path: String = exchange.relativePath
    var pageData: String? = null

    open val files: Map<String, FormData.FormValue> = emptyMap()

    abstract val data: Map<String, String>

    operator fun get(parameter: String): String? = data[parameter]

    fun value(parameter: String, action: (String) -> Unit) {
        get(parameter)?.let(action)
    }

    /**
     * Non-numeric values throw NumberFormatException rather than returning null.
     */
    fun getInt(parameter: String) : Int? {
        return get(parameter)?.toInt()
    }

    fun getLong(parameter: String) : Long? {
        return get(parameter)?.toLong()
    }

    /**
     * Browsers send on for a checked box with no value attribute, and an absent parameter means
     * unchecked.
     */
    fun getCheckbox(parameter: String) : Boolean {
        return "on" == get(parameter)
    }

    fun parts(): List<String> = path.split("/").filter { it.isNotBlank() }

    /**
     * For prefix /users/ and path /users/42 this returns 42; a path equal to or outside the prefix
     * returns an empty string.
     */
    fun getId(prefixPath: String): String {
        return if (path.startsWith(prefixPath) && path.length > prefixPath.length) {
            path.substring(prefixPath.length)
        } else {
            ""
        }
    }
}
