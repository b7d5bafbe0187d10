/*
 * Holds one bound statement parameter: its position, type label and value.
 */
package nl.solvitec.jdbc

data class Parameter(val index: Int, val type: String, var value: Any? = null)
