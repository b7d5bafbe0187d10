/*
 * Holds a sort key and direction, which default to "count" descending.
 */
package nl.solvitec.jdbc.pages

import java.io.Serializable

data class SortData(var sorting: String = "count", var ascending: Boolean = false) : Serializable
