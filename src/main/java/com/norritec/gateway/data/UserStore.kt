/*
 * A user list kept on disk for lookups: built once from the CSV (first line the header, one user
 * per line), it holds each valid RADIO_ID's last line, sorted by ID, after a first line with the
 * format mark and the caller's tag. Opening reads only the IDs and the line offsets; lines are
 * read from the file when asked for.
 */
package com.norritec.gateway.data

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

class UserStore private constructor(
    private val file: File,
    val headerLine: String,
    private val ids: IntArray,
    private val offsets: LongArray,
) {
    private var raf: RandomAccessFile? = RandomAccessFile(file, "r")

    /** Number of users (distinct IDs). */
    val size: Int get() = ids.size

    @Synchronized
    fun lineById(id: Int): String? {
        val i = ids.binarySearch(id)
        val f = raf ?: return null
        if (i < 0) return null
        f.seek(offsets[i])
        val out = ByteArrayOutputStream()
        while (true) {
            val b = f.read()
            if (b < 0 || b == '\n'.code) break
            out.write(b)
        }
        return out.toString("UTF-8")
    }

    /** First line whose callsign, as [extractor] reads it from the line, equals [key]. */
    fun lineByCallsign(key: String, extractor: (String) -> String?): String? {
        var hit: String? = null
        forEachLine { if (hit == null && extractor(it) == key) hit = it }
        return hit
    }

    /** Every user line in ID order. */
    fun forEachLine(action: (String) -> Unit) {
        file.bufferedReader(Charsets.UTF_8).use { r ->
            r.readLine(); r.readLine()
            while (true) action(r.readLine() ?: break)
        }
    }

    @Synchronized
    fun close() {
        try { raf?.close() } catch (_: Exception) {}
        raf = null
    }

    companion object {
        private const val MARK = "NUS1"

        private fun idColumn(header: String): Int =
            header.split(",").indexOfFirst { it.trim().uppercase() == "RADIO_ID" }

        /** The store in [file], or null when it is missing, unreadable or built under another tag. */
        fun open(file: File, expectedTag: String?): UserStore? {
            if (!file.isFile) return null
            return try {
                BufferedInputStream(file.inputStream(), 65536).use { ins ->
                    var pos = 0L
                    fun next(): String? {
                        val out = ByteArrayOutputStream()
                        var b = ins.read()
                        if (b < 0) return null
                        while (b >= 0 && b != '\n'.code) { out.write(b); pos++; b = ins.read() }
                        if (b >= 0) pos++
                        return out.toString("UTF-8")
                    }
                    val first = (next() ?: return null).split('\t', limit = 2)
                    if (first[0] != MARK || (expectedTag != null && first.getOrNull(1) != expectedTag)) return null
                    val header = next() ?: return null
                    val col = idColumn(header)
                    var ids = IntArray(1024); var offs = LongArray(1024); var n = 0
                    while (true) {
                        val at = pos
                        val line = next() ?: break
                        val id = line.split(",").getOrNull(col)?.trim()?.toIntOrNull() ?: continue
                        if (n == ids.size) { ids = ids.copyOf(n * 2); offs = offs.copyOf(n * 2) }
                        ids[n] = id; offs[n] = at; n++
                    }
                    UserStore(file, header, ids.copyOf(n), offs.copyOf(n))
                }
            } catch (_: Exception) { null }
        }

        /**
         * Builds [file] from a CSV stream and opens it; null when no line has a positive whole
         * RADIO_ID. Of lines with the same ID the last one is kept.
         */
        fun build(input: InputStream, file: File, tag: String): UserStore? {
            var header: String? = null
            var col = -1
            val rows = HashMap<Int, String>()
            input.bufferedReader(Charsets.UTF_8).forEachLine { raw ->
                val line = raw.trimEnd('\r')
                if (header == null) {
                    if (line.isNotBlank()) { header = line.removePrefix("\uFEFF"); col = idColumn(header!!) }
                    return@forEachLine
                }
                val id = line.split(",").getOrNull(col)?.trim()?.toIntOrNull() ?: return@forEachLine
                if (id > 0) rows[id] = line
            }
            if (header == null || rows.isEmpty()) return null
            file.parentFile?.mkdirs()
            file.bufferedWriter(Charsets.UTF_8).use { w ->
                w.write("$MARK\t$tag\n$header\n")
                for (id in rows.keys.sorted()) { w.write(rows[id]!!); w.write("\n") }
            }
            return open(file, tag)
        }
    }
}
