/*
 * Empties a directory depth first, clearing each subdirectory before deleting it, since
 * File.delete fails on a directory that still has entries.
 */
package disk

import java.io.File
import java.io.IOException

object CacheFiles {
    /**
     * Deletes everything under dir, recursively, leaving dir itself.
     */
    @Throws(IOException::class)
    fun deleteContents(dir: File) {
        val files = dir.listFiles() ?: throw IOException("not a readable directory: $dir")
        for (file in files) {
            if (file.isDirectory) {
                deleteContents(file)
            }
            // Stops at the first failure; entries already deleted stay gone.
            if (!file.delete()) {
                throw IOException("failed to delete file: $file")
            }
        }
    }
}
