/*
 * Renders a div of text from optional Long data.
 */
package nl.solvitec.partials.test

import kotlinx.html.div
import nl.solvitec.partials.web.RegisteredRenderFunction
import nl.solvitec.partials.web.partial

/**
 * When data is null, the text shows No data; the second lambda argument is ignored.
 */
val outsideInfo: RegisteredRenderFunction by partial<Long> { data, _ ->
    div {
        +("Outside info, data: " + (data ?: "No data"))
    }
}
