/*
 * Keeps the most recent maxSize elements in a fixed ring, overwriting the oldest once full, and
 * every public method is synchronized on the instance so count and writeIndex stay consistent for
 * readers. Reads map logical positions, oldest first, onto slots starting at writeIndex when full
 * or at slot 0 otherwise.
 */
package nl.solvitec.jdbc

class MaxSizeArray<T>(private val maxSize: Int) {
    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("maxSize must be > 0")
        }
    }

    private val elements: Array<Any?> = arrayOfNulls(maxSize)
    var count: Int = 0
        private set
    private var writeIndex = 0

    @Synchronized
    fun add(element: T) {
        elements[writeIndex] = element
        // Wraps to slot 0 after the last slot, so once the ring is full the next add overwrites
        // the oldest element.
        writeIndex = (writeIndex + 1) % maxSize

        if (count < maxSize) count++
    }

    @Synchronized
    fun first(): T? = if (full()) @Suppress("UNCHECKED_CAST") (elements[writeIndex] as T) else if (count == 0) null else @Suppress("UNCHECKED_CAST") (elements[0] as T)
    @Synchronized
    fun last(): T? = if (count == 0) null else @Suppress("UNCHECKED_CAST") (elements[(writeIndex - 1 + maxSize) % maxSize] as T)
    @Synchronized
    operator fun get(index: Int): T {
        val actualIndex: Int = if (index < 0) index + count else index
        return if (full())
            // Example: maxSize 3 after adding a, b, c, d holds [d, b, c] with writeIndex 1, so
            // get(0) reads slot 1 (b) and get(-1) becomes index 2 and reads slot 0 (d).
            @Suppress("UNCHECKED_CAST") (elements[(actualIndex + writeIndex + maxSize) % maxSize] as T)
        else
            @Suppress("UNCHECKED_CAST") (elements[(actualIndex + maxSize) % maxSize] as T)
    }

    @Synchronized
    fun elements(): List<T> {
        return (0..<count).map { i ->
            val index = if (count == maxSize)
                (writeIndex + i) % maxSize
            else
                i
            @Suppress("UNCHECKED_CAST") (elements[index] as T)
        }
    }

    @Synchronized
    fun clear() {
        for (i in elements.indices) {
            elements[i] = null
        }
        count = 0
        writeIndex = 0
    }

    /**
     * Returns whether the buffer is full (has reached maxSize)
     */
    @Synchronized
    fun full(): Boolean = count == maxSize
    @Synchronized
    fun oldest(): T? = if (full()) @Suppress("UNCHECKED_CAST") (elements[writeIndex] as T)      // Oldest is next to overwrite when full
    else if (count > 0) @Suppress("UNCHECKED_CAST") (elements[0] as T)  // Oldest is first when not full
    else null
}
