/*
 * Holds a serializable, mutable array of location numbers, defaulting to four values.
 */
package nl.solvitec.partials.test

import java.io.Serializable

class DragData(
    var location: Array<Int> = arrayOf(1, 2, 3, 4)
) : Serializable
