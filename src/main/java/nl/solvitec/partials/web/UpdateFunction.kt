/*
 * Pairs a registered render function with optional data, an id and a last flag.
 */
package nl.solvitec.partials.web

data class UpdateFunction(
    val rrf: RegisteredRenderFunction,
    val data: Any? = null,
    val id: Long = 0L,
    val last: Boolean = false,
)
