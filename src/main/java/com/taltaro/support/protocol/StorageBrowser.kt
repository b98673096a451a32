/*
 * Exposes a fixed set of root directories as a read-only tree addressed by random string handles.
 * One map stores entries by handle, and a second map gives each canonical path a single handle, so
 * list and search register every child they return before a client can read or open it. list pages
 * a sorted directory listing, search walks breadth-first from a handle under count and time
 * limits, and read loads a whole file into memory. Every operation rechecks the active flag and
 * the grant callback, and close empties both maps.
 */
package com.taltaro.support.protocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Sandboxed, read-only file browsing. All paths are opaque host handles; callers cannot
 * send a filesystem path, traverse outside the volumes, follow symlinks, or write/delete.
 */
class StorageBrowser(roots: List<Pair<String, File>>, private val granted: () -> Boolean) {
    /**
     * Roots are canonicalized and deduplicated by canonical path, so two roots naming the same
     * directory show up once, under the first label.
     */
    private val volumes = roots.map { it.first to it.second.canonicalFile }.distinctBy { it.second.path }
    private val entries = ConcurrentHashMap<String, Entry>()
    private val handles = ConcurrentHashMap<String, String>()
    @Volatile private var active = true

    init {
        // Virtual root whose children are the storage volumes
        entries["root"] = Entry(null, "Gerätespeicher", "Gerätespeicher", null, true, 0)
    }

    // Revocation: clearing the maps makes every previously issued handle unresolvable immediately.
    fun close() { active = false; entries.clear(); handles.clear() }

    private fun checkAccess() = check(active && granted()) { "Speicherzugriff nicht freigegeben" }
    /**
     * The separator suffix keeps a sibling such as /data/ab from counting as inside /data/a.
     */
    private fun inside(file: File) = volumes.any { file.path == it.second.path || file.path.startsWith(it.second.path + File.separator) }
    private fun get(h: String): Entry { checkAccess(); return checkNotNull(entries[h]) { "Unbekannter Dateiverweis" } }
    private fun put(e: Entry): Pair<String, Entry> {
        checkAccess()
        val c = e.file!!.canonicalPath
        require(inside(File(c)))
        // Once 20,000 entries exist, only paths that already have a handle can be registered
        // again; any new path fails this require.
        require(entries.size < 20_000 || handles.containsKey(c)) // bounded memory; revocation clears
        // getOrPut returns the existing handle, so the same file keeps its handle across listings
        // and searches.
        val h = handles.getOrPut(c) { UUID.randomUUID().toString() }
        entries[h] = e
        return h to e
    }
    private fun children(h: String, budget: Int = 10_001): Pair<List<Entry>, Boolean> {
        val parent = get(h); require(parent.directory)
        // The virtual root has no file; its children are the volumes that are readable
        // directories, with parent "root", and this branch never reports an interruption.
        val parentFile = parent.file ?: return volumes.filter { it.second.isDirectory && it.second.canRead() }.map { Entry(it.second, it.first, it.first, "root", true, 0) } to false
        val canonical = parentFile.canonicalFile
        // Rejects a directory whose stored path is no longer its canonical path, for example one
        // replaced by a link after it was listed.
        require(inside(canonical) && canonical.path == parentFile.path)
        val result = mutableListOf<Entry>(); var interrupted = false
        Files.newDirectoryStream(canonical.toPath()).use { stream ->
            var seen = 0
            for (entryPath in stream) {
                checkAccess()
                // Symlinks count toward the budget too, so reading stops at the entry after budget
                // raw entries, not after budget kept ones.
                if (++seen > budget) { interrupted = true; break }
                if (Files.isSymbolicLink(entryPath)) continue
                val file = entryPath.toFile().canonicalFile
                if (inside(file) && file.canRead()) result += Entry(file, file.name, "${parent.path}/${file.name}", h, file.isDirectory, if (file.isDirectory) 0 else file.length())
            }
        }
        return result.sortedWith(compareBy<Entry> { !it.directory }.thenBy { it.name.lowercase() }) to interrupted
    }
    fun list(h: String, offset: Int): Page {
        // The whole directory is read and sorted on every call, and only the 10-entry slice is
        // registered; with 25 entries and offset 10, entries 10 to 19 are returned and more is
        // true because 25 > 20.
        require(offset in 0..10_000); val parent = get(h); val (entries, interrupted) = children(h)
        return Page(h, parent.path, parent.parent, entries.drop(offset).take(10).map(::put), entries.size > offset + 10, interrupted)
    }
    fun search(h: String, query: String): Page {
        require(query.length in 2..100); val root = get(h); val queue = ArrayDeque<String>(); queue.add(h)
        val visited = mutableSetOf<String>(); val out = mutableListOf<Pair<String, Entry>>()
        val deadline = System.nanoTime() + 12_000_000_000L; var scanned = 0; var interrupted = false
        while (queue.isNotEmpty() && out.size < 10 && scanned < 10_000 && System.nanoTime() < deadline) {
            val current = queue.removeFirst()
            // The revoked-handle check runs outside the try, so it propagates; a directory reached
            // twice is skipped by its path.
            if (!visited.add(get(current).file?.path ?: "root")) continue
            try {
                // Passing the remaining budget keeps a single large directory within the overall
                // 10,000 limit.
                val (children, stopped) = children(current, 10_000 - scanned); interrupted = interrupted || stopped
                for (child in children) {
                    checkAccess()
                    scanned++
                    if (child.name.contains(query, true)) out += put(child)
                    if (child.directory) queue += put(child).first
                    if (out.size >= 10 || scanned >= 10_000 || System.nanoTime() >= deadline) { interrupted = true; break }
                }
            } catch (_: Exception) {
                // A failing directory only marks the result partial, unless access was revoked, in
                // which case this rethrows.
                checkAccess()
                interrupted = true
            }
        }
        // more is always false for searches; partial means a limit was hit or directories were
        // left unvisited.
        return Page(h, root.path, root.parent, out, false, interrupted || queue.isNotEmpty(), scanned)
    }
    fun read(h: String): Pair<Entry, ByteArray> {
        val e = get(h); require(!e.directory); val file = e.file!!.canonicalFile
        // Size is checked here and again while reading, since the file can grow in between;
        // NOFOLLOW_LINKS refuses to open a link.
        require(inside(file) && file.path == e.file.path && file.length() <= FileTransfer.MAX_BYTES)
        val bytes = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
            val out = ByteArrayOutputStream(); val buf = ByteArray(8192)
            while (true) {
                checkAccess(); val n = input.read(buf); if (n < 0) break
                require(out.size() + n <= FileTransfer.MAX_BYTES); out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        // Bytes read while access was revoked are not returned.
        checkAccess()
        return e to bytes
    }

    data class Entry(val file: File?, val name: String, val path: String, val parent: String?, val directory: Boolean, val size: Long)
    data class Page(val handle: String, val path: String, val parent: String?, val entries: List<Pair<String, Entry>>, val more: Boolean, val partial: Boolean = false, val scanned: Int = 0)
}
