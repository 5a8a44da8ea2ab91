/*
 * Holds a connection target and derives channel categories from name, talkgroup and port, with
 * name checks ignoring case and surrounding whitespace.
 */
package com.norritec.gateway.data

data class ChannelProfile(
    val name: String,
    val host: String,
    val port: Int,
    val talkgroup: Int,
    val profileIndex: Int = 0,
    val isDefault: Boolean = false,
    val amateurOnly: Boolean = false,
) {
    val isKrChannel: Boolean
        get() = name.trim().uppercase().let {
            it.startsWith("KR") || it.startsWith("RAPI") || talkgroup in 200..299
        }

    val requiresAmateurCallsign: Boolean
        get() {
            val n = name.trim().uppercase()
            // ORANGE fails, since OR must stand alone or precede space, parenthesis or hyphen, but
            // any ORLK prefix passes.
            return amateurOnly || n == "OR" || n.startsWith("OR ") ||
                n.startsWith("OR(") || n.startsWith("OR-") || n.startsWith("ORLK")
        }

    val isParrot: Boolean
        get() = name.trim().uppercase() == "PARROT" ||
            (port == 51990 && talkgroup == 51990)
}
