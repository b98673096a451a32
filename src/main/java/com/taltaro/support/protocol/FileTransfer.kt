/*
 * Collects an incoming file's chunks in memory, strictly in index order, then checks the total
 * length and SHA-256 hex digest before returning the bytes. Construction rejects bad metadata, and
 * after finish or abort no more chunks are accepted.
 */
package com.taltaro.support.protocol

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * An incoming file, received in chunks and checked against its declared size
 * and SHA-256 hash.
 */
class FileTransfer(
    val id: String,
    val name: String,
    val size: Int,
    val hash: String,
    val mime: String,
) {
    private val output = ByteArrayOutputStream()
    private var seq = 0
    private var stopped = false

    init {
        require(validId(id) && name.isNotBlank() && name.length <= 180)
        require(name.none { it == '/' || it == '\\' || it.code < 32 })
        // The hash must be lowercase hex, the form that sha produces.
        require(size in 0..MAX_BYTES && hash.matches(Regex("[0-9a-f]{64}")))
        require(mime.length <= 100)
    }

    fun append(index: Int, bytes: ByteArray) {
        check(!stopped)
        require(index == seq)
        require(bytes.size <= CHUNK)
        // Caps the buffer at the declared size, so an oversized transfer fails on the first chunk
        // that would exceed it.
        require(output.size() + bytes.size <= size)
        output.write(bytes)
        seq++
    }

    fun finish(): ByteArray {
        check(!stopped)
        // The transfer is stopped and the buffer cleared before the check, so a failed checksum
        // still ends it and frees the memory.
        stopped = true
        val bytes = output.toByteArray()
        output.reset()
        require(bytes.size == size && sha(bytes) == hash) { "Datei-Prüfsumme stimmt nicht" }
        return bytes
    }

    fun abort() {
        stopped = true
        output.reset()
    }

    companion object {
        const val MAX_BYTES = 16 * 1024 * 1024
        const val CHUNK = 8 * 1024

        fun validId(id: String) = id.matches(Regex("[A-Za-z0-9_-]{1,64}"))
        fun sha(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
