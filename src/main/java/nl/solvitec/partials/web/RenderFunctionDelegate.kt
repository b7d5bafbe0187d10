/*
 * Turns a render lambda into a delegated property whose value is a RegisteredRenderFunction, with
 * an id built from the owning class and property names.
 */
package nl.solvitec.partials.web

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import nl.solvitec.partials.tag.IdInjectConsumer
import nl.solvitec.partials.util.Hasher
import nl.solvitec.partials.util.camelToDash

class RenderFunctionDelegate(private val func: (IdInjectConsumer, Any?, Long) -> Unit) {
    /**
     * Runs once when the property is declared; a null thisRef, as for top-level properties, yields
     * the prefix top-level.
     */
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, RegisteredRenderFunction> {
        // Build a stable id: <Class>-<property> in dash-case, hashed to a short id unless debugging
        val idBase = camelToDash("${thisRef?.javaClass?.simpleName ?: "top-level"}-${property.name}")

        val idHash = if (PartialConfig.debug) idBase else Hasher.stableShortId(idBase)

        val rf = RegisteredRenderFunction(idHash, func)
        // Every read returns the same instance built above.
        return ReadOnlyProperty { _: Any?, _: KProperty<*> -> rf }
    }
}
