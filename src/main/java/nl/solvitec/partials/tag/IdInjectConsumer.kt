package nl.solvitec.partials.tag

import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.stream.createHTML

/**
 * Writes HTML, and puts the id it is given on the next element that starts: the root element of a partial.
 */
class IdInjectConsumer(private val downstream: TagConsumer<String> = createHTML(prettyPrint = false)) :
    TagConsumer<String> by downstream {

    private var nextId: String? = null

    fun injectId(id: String) {
        nextId = id
    }

    override fun onTagStart(tag: Tag) {
        downstream.onTagStart(tag)
        nextId?.let {
            nextId = null
            tag.attributes["id"] = it
        }
    }
}
