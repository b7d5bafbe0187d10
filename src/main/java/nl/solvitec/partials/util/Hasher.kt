package nl.solvitec.partials.util

import java.security.MessageDigest
import nl.solvitec.partials.web.PartialConfig

object Hasher {

    /**
     * A short id, the same for the same text in every run, usable as an HTML id.
     */
    fun stableShortId(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        return "p" + digest.take(PartialConfig.hashBytes).joinToString("") { "%02x".format(it) }
    }
}

fun camelToDash(text: String): String = text.replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase()
