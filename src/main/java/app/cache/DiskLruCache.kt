/*
 * Stores each key's values as files named key.index in one directory and tracks them in memory
 * only. An Editor writes each value to a .tmp file. commit renames the written files over their
 * clean files, records the lengths and evicts the least recently used entries until the total
 * fits; abort deletes the .tmp files. A key can have only one open edit, tracked in editing. get
 * returns a Snapshot whose streams read the clean files lazily. Every state change runs under the
 * cache's own lock.
 */
package app.cache

import app.listener.EntryRemovedListener
import disk.CacheFiles
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Files in one directory, one per key and value index, kept in least recently used order and
 * bounded by their total size. A commit that takes the size over maxSize evicts the eldest
 * entries and reports each one to [entryRemovedListener].
 *
 * Entries never outlive the process: open() empties the directory, so no journal is kept.
 */
class DiskLruCache private constructor(
    val directory: File,
    private val valueCount: Int,
    private val maxSize: Long
) {
    /**
     * Called while the cache's lock is held, from inside commit, once for each evicted key.
     */
    var entryRemovedListener: EntryRemovedListener? = null

    // Access order: the eldest entry comes first.
    private val entries = LinkedHashMap<String, LongArray>(0, 0.75f, true)
    /**
     * Keys with an open Editor: edit adds a key, and commit or abort removes it.
     */
    private val editing = HashSet<String>()
    /**
     * Sum of all committed value lengths in bytes, compared with maxSize after each commit.
     */
    private var size = 0L
    private var closed = false

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, valueCount: Int, maxSize: Long): DiskLruCache {
            require(maxSize > 0) { "maxSize <= 0" }
            require(valueCount > 0) { "valueCount <= 0" }
            // mkdirs is tried only when the path is not already a directory, and its failure is
            // reported as IOException.
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("cannot create $directory")
            }
            // appVersion differs on every run, so files left by an earlier run are dropped.
            CacheFiles.deleteContents(directory)
            return DiskLruCache(directory, valueCount, maxSize)
        }
    }

    @Synchronized
    fun isClosed(): Boolean = closed

    /**
     * Returns null while another edit of this key is in progress.
     */
    @Synchronized
    fun edit(key: String): Editor? {
        checkNotClosed()
        // The key is reserved under the lock before the Editor exists, so two threads can never
        // both get an editor for the same key.
        if (!editing.add(key)) return null
        return Editor(key)
    }

    /**
     * The snapshot's streams open when first read, so a snapshot only used as a presence check
     * holds no file open.
     */
    @Synchronized
    fun get(key: String): Snapshot? {
        checkNotClosed()
        // Only presence is checked here, but with access order the lookup still moves the key to
        // the newest end of the eviction order.
        entries[key] ?: return null
        return Snapshot(key)
    }

    /**
     * Values are written straight to their files, so nothing is left to flush.
     */
    fun flush() {
        // Keeps the closed-cache check, so callers still fail on a closed cache.
        checkNotClosed()
    }

    @Synchronized
    fun close() {
        closed = true
        // Open editors are forgotten, so a later commit or abort of theirs does nothing.
        editing.clear()
    }

    /**
     * The committed value file for one index; key "abc" with index 0 is abc.0.
     */
    private fun cleanFile(key: String, index: Int) = File(directory, "$key.$index")

    /**
     * Where an Editor writes before commit; abc.0.tmp for the same key and index.
     */
    private fun dirtyFile(key: String, index: Int) = File(directory, "$key.$index.tmp")

    private fun checkNotClosed() {
        check(!isClosed()) { "cache is closed" }
    }

    @Synchronized
    private fun commitEdit(key: String) {
        // An edit that was already finished, or that close dropped, is not committed.
        if (!editing.remove(key) || closed) return
        val lengths = LongArray(valueCount)
        for (i in 0 until valueCount) {
            val dirty = dirtyFile(key, i)
            val clean = cleanFile(key, i)
            // An index with no .tmp file keeps its previous clean file, so an edit may rewrite
            // only some values; a value that was never written has length 0, since File.length
            // gives 0 for a missing file.
            if (dirty.exists()) {
                // The old file is deleted first because File.renameTo can fail when the target
                // already exists.
                clean.delete()
                if (!dirty.renameTo(clean)) throw IOException("cannot rename $dirty")
            }
            lengths[i] = clean.length()
        }
        val old = entries.put(key, lengths)
        // put returns the previous lengths, so size changes only by the difference: replacing
        // values of 100 and 50 bytes with 120 and 50 bytes adds 20.
        size += lengths.sum() - (old?.sum() ?: 0L)
        // If the new entry alone is larger than maxSize, eviction removes every older entry and
        // then this one as well.
        trimToSize()
    }

    @Synchronized
    private fun abortEdit(key: String) {
        // Only the .tmp files are deleted; clean files from an earlier commit stay.
        if (editing.remove(key)) for (i in 0 until valueCount) dirtyFile(key, i).delete()
    }

    /**
     * Runs under the caller's lock. It removes entries from the eldest end, deletes each index's
     * file and subtracts the recorded lengths until size is at most maxSize; an empty map ends the
     * loop.
     */
    private fun trimToSize() {
        while (size > maxSize) {
            val eldest = entries.keys.firstOrNull() ?: return
            val lengths = entries.remove(eldest)!!
            for (i in 0 until valueCount) cleanFile(eldest, i).delete()
            size -= lengths.sum()
            entryRemovedListener?.onEntryRemoved(eldest)
        }
    }

    inner class Editor internal constructor(private val key: String) {
        /**
         * Each call starts the index's .tmp file over, and nothing written is visible to get until
         * commit.
         */
        @Throws(IOException::class)
        fun newOutputStream(index: Int): OutputStream = FileOutputStream(dirtyFile(key, index))

        @Throws(IOException::class)
        fun commit() = commitEdit(key).also { done = true }

        private var done = false

        /** Gives up an edit that was not committed, so the key can be edited again. */
        fun abort() {
            if (!done) abortEdit(key)
        }
    }

    inner class Snapshot internal constructor(private val key: String) {
        /**
         * All streams open together on first access, one per index, and the caller closes them; a
         * clean file that is missing by then makes that first access throw FileNotFoundException.
         */
        val inputStreams: Array<InputStream> by lazy {
            Array<InputStream>(valueCount) { FileInputStream(cleanFile(key, it)) }
        }
    }
}
