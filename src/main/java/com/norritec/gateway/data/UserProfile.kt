package com.norritec.gateway.data

/** Profil user: callsign, password, DMR ID. */
data class UserProfile(val callsign: String, val password: String, val norriTec: Int)
