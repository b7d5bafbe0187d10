@file:JvmName("StatisticsKt")

package nl.solvitec.jdbc

const val NUMBER_OF_QUERIES = 10000

const val NUMBER_OF_TRANSACTIONS = 500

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
