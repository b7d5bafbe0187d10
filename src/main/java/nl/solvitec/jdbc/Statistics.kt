/*
 * Collects executed statement records in a process-wide buffer bounded at 10000, with per-hash
 * execution counts kept in step with what the buffer holds. Each logged statement also stores its
 * caller stack and sql under a stack hash. Unless paused, it notifies partial connections on
 * /live, and it can be slowed by a configured delay. Readers copy or filter the buffer, and
 * transactions go to a separate buffer of 500.
 */
package nl.solvitec.jdbc

import java.sql.Timestamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import nl.solvitec.jdbc.pages.liveQueries
import nl.solvitec.partials.web.PartialsConnections

const val NUMBER_OF_QUERIES = 10000

const val NUMBER_OF_TRANSACTIONS = 500

/**
 * Folds frame hashes in order, so frames a, b give a*57 + b, with Int overflow wrapping;
 * reordering the frames changes the value.
 */
fun Array<StackTraceElement>.stackHashCode(): Int {
    var result = 0
    this.forEach {
        result = result * 57 + it.hashCode()
    }
    return result
}

fun Array<StackTraceElement>.toText() : String {
    val result = StringBuilder()
    this.forEach {
        result.append(it.toString())
        result.append("\n")
    }

    return result.toString()
}

object Statistics {
    var paused = false

    var packageName = ""

    val queryCount: MutableMap<Int, AtomicInteger> = ConcurrentHashMap()

    private val queries = MaxSizeArray<StatementData>(NUMBER_OF_QUERIES)

    val transactions = MaxSizeArray<ArrayList<StatementData>>(NUMBER_OF_TRANSACTIONS)

    val stacks: MutableMap<Int, Array<StackTraceElement>> = ConcurrentHashMap()
    val stacksSql: MutableMap<Int, String> = ConcurrentHashMap()

    // used for throttling sql execution
    var queryDelayInNano = AtomicLong(0)

    fun logPreparedStatement(statement: StatementData) {
        // Drops the four innermost frames, starting with getStackTrace and this method, so the
        // hash reflects the calling code.
        val stacktrace = Thread.currentThread().stackTrace.filterIndexed { index, _ -> index > 3 }.toTypedArray()
        statement.stackHash = stacktrace.stackHashCode()

        // Before adding to a full buffer, the oldest record's count is taken back, and a count
        // that reaches zero is removed, so queryCount only holds hashes that are still present.
        synchronized(queries) {
            if (queries.full()) {
                val old = queries.oldest()
                if (old != null) {
                    val queryCounter = queryCount.getOrPut(old.hash) { AtomicInteger() }
                    if (queryCounter.decrementAndGet() <= 0) {
                        queryCount.remove(old.hash)
                    }
                }
            }

            queryCount.getOrPut(statement.hash) { AtomicInteger() }.incrementAndGet()

            queries.add(statement)
        }
        // Written outside the lock; statements that share a stack hash overwrite each other's
        // entries.
        stacks[statement.stackHash] = stacktrace
        stacksSql[statement.stackHash] = statement.sql

        if (!paused) {
            PartialsConnections.partialConnections.forEach { (_, connection) ->
                if (connection.path == "/live") {
                    connection.sendPartial(liveQueries)
                }
            }
        }

        // test slow db operations
        if (queryDelayInNano.get() > 0) {
            val value = queryDelayInNano.get()
            // Splits the nanoseconds for sleep: 2500000 gives 2 ms plus 500000 ns.
            Thread.sleep(value / 1000000L, (value % 1000000).toInt())
        }
    }

    fun getQuery(hash: Int): List<StatementData> {
        return queries.elements().filter { it.hash == hash }
    }

    fun queryCount(): Int {
        return queries.count
    }

    fun duration(): String {
        return if (queries.count == 0) {
            "-"
        } else {
            val first = Timestamp(queries.first()?.start ?: 0)

            val last = Timestamp(queries.last()?.start ?: 0)

            "$first - $last"
        }
    }

    fun getQueries(count: Int = queries.count): Array<StatementData> {
        synchronized(queries) {
            val size = min(count, queries.count)
            return Array(size) { queries[it] }
        }
    }

    /**
     * Reads indices -1, -2 … -size, so a count of 3 reads queries[-1], queries[-2] and
     * queries[-3]; the default count is read before the lock is taken.
     */
    fun getLastQueries(count: Int = queries.count): Array<StatementData> {
        synchronized(queries) {
            val size = min(count, queries.count)
            return Array(size) { queries[-it - 1] }
        }
    }

    fun logTransaction(transaction: ArrayList<StatementData>) {
        transactions.add(transaction)
    }

    /**
     * Scans the whole buffer for the hash. With durations 3 and 4 the average is 7 / 2 = 3 by
     * integer division, and when nothing matches it returns an empty sql with zeros.
     */
    fun findQueryByHash(hash: Int): Pair<String, Stats> {
        val list = queries.elements().filter { it.hash == hash }

        if (list.isEmpty()) {
            return "" to Stats(0, 0, 0)
        }

        var min = Long.MAX_VALUE
        var max = 0L
        var avg = 0L

        list.forEach {
            min = min(min, it.duration)
            max = max(max, it.duration)
            avg += it.duration
        }

        val query = list.firstOrNull()?.sql ?: "-"

        return query to Stats(min, max, avg / list.size)
    }

    /**
     * The counts and the buffer are cleared under one lock so they stay consistent; stacks and
     * stacksSql are kept.
     */
    fun clear() {
        synchronized(queries) {
            queryCount.clear()
            queries.clear()
        }
        transactions.clear()
    }
}
