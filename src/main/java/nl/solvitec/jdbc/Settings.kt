/*
 * Parses a semicolon-separated key=value string; pieces without exactly one '=' become an empty
 * pair, and a missing port falls back to 18080.
 */
package nl.solvitec.jdbc

class Settings(settingsString: String) {

    val parts = settingsString.split(";")
    val properties =
        parts.map { part -> part.split("=").let { (if (it.size == 2) it[0] to it[1] else "" to "") } }

    fun getPort(): Int {
        return properties.firstOrNull { it.first == "port" }?.let { it.second.toInt() } ?: 18080
    }

    fun getPackageName(): String {
        return properties.firstOrNull { it.first == "package" }?.second ?: ""
    }
}
