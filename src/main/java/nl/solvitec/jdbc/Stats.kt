/*
 * Minimum, maximum and average duration computed for one query hash.
 */
package nl.solvitec.jdbc

data class Stats(val min: Long, val max: Long, val avg: Long)
