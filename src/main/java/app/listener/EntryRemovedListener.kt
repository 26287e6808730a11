/*
 * DiskLruCache calls this with each key it evicts to stay within its size limit, while holding its
 * lock.
 */
package app.listener

interface EntryRemovedListener {
    fun onEntryRemoved(key: String)
}
