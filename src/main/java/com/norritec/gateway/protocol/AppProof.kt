/*
 * Hashes that the user server's challenge/response exchange uses: the response proves the account
 * password, the proof ties the nonce to the DMR ID and the app's label.
 */
package com.norritec.gateway.protocol

import java.security.MessageDigest

object AppProof {
    /** The app label as sent to the server: trimmed, lower case, only letters, digits, '.', '_' and '-'. */
    fun cleanLabel(tag: String): String =
        tag.trim().lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Proof for one challenge: SHA-256 of "nonce:dmrId:app". */
    fun proofHex(nonce: String, norriTec: Int, app: String): String =
        sha256Hex("$nonce:$norriTec:$app")
}
