/*
 * Pairs a render function with the id it is registered under.
 */
package nl.solvitec.partials.web

import nl.solvitec.partials.tag.IdInjectConsumer

class RegisteredRenderFunction(val id: String, val renderFunction: (IdInjectConsumer, Any?, Long) -> Unit)
