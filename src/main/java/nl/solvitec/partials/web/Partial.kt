package nl.solvitec.partials.web

import java.net.URLEncoder
import kotlinx.html.Tag
import nl.solvitec.partials.tag.IdInjectConsumer

fun partial(block: IdInjectConsumer.() -> Unit) = RenderFunctionDelegate { consumer, _, _ -> consumer.block() }

fun partial(block: IdInjectConsumer.(Any?, Long) -> Unit) = RenderFunctionDelegate { consumer, data, id -> consumer.block(data, id) }

@JvmName("typedPartial")
fun <T> partial(block: IdInjectConsumer.(T?, Long) -> Unit) = RenderFunctionDelegate { consumer, data, id ->
    @Suppress("UNCHECKED_CAST")
    consumer.block(data as T?, id)
}

/**
 * Renders the function in place, with its id on its root element.
 */
fun Tag.partial(rrf: RegisteredRenderFunction) {
    render(consumer as IdInjectConsumer, UpdateFunction(rrf))
}

/**
 * A click on this tag posts the pairs and the page data to the page, and swaps the partials of the answer in by id.
 */
fun Tag.onClick(vararg pairs: Pair<String, String>) {
    attributes["data-click"] = pairs.joinToString("&") { (name, value) ->
        URLEncoder.encode(name, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
    }
}

internal fun render(consumer: IdInjectConsumer, update: UpdateFunction) {
    consumer.injectId(update.rrf.id)
    update.rrf.renderFunction(consumer, update.data, update.id)
}

internal fun renderPartial(update: UpdateFunction): String = IdInjectConsumer().also { render(it, update) }.finalize()
