package nl.solvitec.partials.web

/**
 * Global configuration for the partials framework.
 */
object PartialConfig {

    /**
     * Debug flag for partials.
     */
    var debug: Boolean = false

    /**
     * Hash length in bytes.
     */
    val hashBytes: Int = 8

}
