/*
 * One user's radio ID and callsign, with the descriptive fields defaulting to empty strings.
 */
package com.norritec.gateway.data

data class DmrUserRecord(
    val radioId: Int,
    val callsign: String,
    val firstName: String = "",
    val lastName: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val group: String = "",
)
