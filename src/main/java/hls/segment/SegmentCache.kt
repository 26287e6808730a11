/*
 * Keeps segments in two levels: an in-memory LRU keyed by segment id and, when a disk limit is
 * set, a DiskLruCache keyed by the MD5 hex of that id that holds a Java-serialized Segment.
 * putSegment writes to both levels, and getSegment checks memory first and copies disk hits back
 * into memory. An EvictionListener hears memory evictions, disk removals and stored segments. Disk
 * removals report only the hashed key, so they are mapped back to segment details through
 * segmentMetadata, which only putSegment fills.
 */
package hls.segment

import android.util.LruCache
import app.cache.DiskLruCache
import app.listener.EntryRemovedListener
import app.loader.md5Hex
import app.logging.AppLogger
import app.cache.net.closeQuietly
import com.orhanobut.logger.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class SegmentCache(memoryLimit: Int, diskLimit: Long, cacheDir: File?) : EntryRemovedListener {
  interface EvictionListener {
    fun onMemoryEvicted(sn: Long, segId: String, level: Int)
    fun onDiskEvicted(sn: Long, segId: String, level: Int)
    fun onSegmentStored(segId: String, segment: Segment)
  }

  lateinit var memoryCache: LruCache<String, Segment>
  @Volatile
  var diskCache: DiskLruCache? = null
  var listener: EvictionListener? = null
  /**
   * Set on the first disk removal and never cleared in this class.
   */
  var diskFull = false
  /**
   * Maps a disk key to the segment's sn, segId and level, so that disk removals, which carry only
   * the key, can be passed on to the listener.
   */
  val segmentMetadata = ConcurrentHashMap<String, Triple<Long, String, Int>>()
  val diskEnabled: Boolean
  /**
   * Entries written before this instance existed have no metadata, so their removal sets diskFull
   * but reaches no listener.
   */
  override fun onEntryRemoved(key: String) {
    Logger.i("onEntryRemoved $key")
    if (!diskFull) {
      diskFull = true
    }
    val metadata = segmentMetadata.remove(key) ?: return
    listener?.onDiskEvicted(metadata.first, metadata.second, metadata.third)
  }

  fun initMemoryCache(maxMemoryLimit: Int) {
    Logger.i("initMemoryCache, limit is $maxMemoryLimit")
    if (!::memoryCache.isInitialized) {
      // LruCache needs a positive size, so a disk-only cache (limit 0) keeps one segment in memory.
      memoryCache = object : LruCache<String, Segment>(maxOf(maxMemoryLimit, 1)) {
        override fun entryRemoved(
          evicted: Boolean, key: String,
          oldValue: Segment, newValue: Segment?
        ) {
          if (AppLogger.isLoggable()) {
            Logger.d("memoryCache removed segId $key")
          }
          // Android's LruCache calls entryRemoved both for evictions and when put replaces a value
          // under an existing key, so both cases reach the listener.
          listener?.onMemoryEvicted(oldValue.sn, oldValue.segId, oldValue.level)
        }
      }
    }
  }

  fun initDiskLruCache(cacheDir: File, appVersion: Int, maxCacheSize: Long) {
    Logger.i("initDiskLruCache, limit is $maxCacheSize")
    // An open disk cache is kept as it is. A missing or closed one is opened again on the next
    // call.
    if (diskCache != null && !diskCache!!.isClosed()) {
      return
    }
    try {
      diskCache = DiskLruCache.open(cacheDir, appVersion, 1, maxCacheSize)
      diskCache!!.entryRemovedListener = this
    } catch (e: IOException) {
      e.printStackTrace()
    }
  }

  fun putSegment(key: String, seg: Segment) {
    // Segments of length 0 are neither cached nor reported to the listener.
    if (seg.length == 0) {
      return
    }
    if (AppLogger.isLoggable()) {
      Logger.d("memoryCache put segId $key")
    }
    memoryCache.put(key, seg)
    // Reads the volatile field once, so the checks and the write all use the same instance.
    val diskCache = diskCache
    if (diskEnabled && diskCache != null && !diskCache.isClosed()) {
      // getSegment and hasSegment hash the requested segId, so a disk entry is found later only
      // when key equals the segment's segId.
      val diskKey = md5Hex(key)
      var oos: ObjectOutputStream? = null
      var os: OutputStream? = null
      var editor: DiskLruCache.Editor? = null
      try {
        editor = diskCache.edit(diskKey)
        // A null editor skips the disk write, while the memory copy and the onSegmentStored call
        // still happen.
        if (editor != null) {
          if (AppLogger.isLoggable()) {
            Logger.d("diskCache save segment $diskKey length ${seg.length}")
          }
          os = editor.newOutputStream(0)
          oos = ObjectOutputStream(os)
          oos.writeObject(seg)
          editor.commit()
          diskCache.flush()
          // Metadata is recorded only after commit and flush succeed, so a failed write leaves
          // nothing for onEntryRemoved to report.
          segmentMetadata[diskKey] = Triple(seg.sn, seg.segId, seg.level)
        }
      } catch (e: IOException) {
        e.printStackTrace()
      } catch (e: IllegalStateException) {
        e.printStackTrace()
      } finally {
        closeQuietly(oos)
        closeQuietly(os)
        // Does nothing once committed; a failed write frees the key for a later edit.
        editor?.abort()
      }
    }
    listener?.onSegmentStored(seg.segId, seg)
  }

  fun hasSegment(segId: String): Boolean {
    val key = md5Hex(segId)
    val diskCache = diskCache
    return if (!diskEnabled || diskCache == null || diskCache.isClosed()) {
      memoryCache[segId] != null
    } else {
      var hasDiskCache = false
      try {
        hasDiskCache = diskCache.get(key) != null
      } catch (e: IOException) {
        e.printStackTrace()
      }
      // A disk read error counts as a disk miss, so the answer then depends on memory alone.
      hasDiskCache || memoryCache[segId] != null
    }
  }

  fun getSegment(segId: String): Segment? {
    val key = md5Hex(segId)
    val diskCache = diskCache
    return if (!diskEnabled || diskCache == null || diskCache.isClosed()) {
      if (AppLogger.isLoggable()) {
        Logger.d("getSegment $segId from memoryCache")
      }
      memoryCache[segId]
    } else {
      var segment = memoryCache[segId]
      if (segment == null) {
        if (AppLogger.isLoggable()) {
          Logger.d("getSegment $segId from diskCache")
        }
        var inputStream: ObjectInputStream? = null
        var snapshotStream: InputStream? = null
        try {
          val snapshot = diskCache.get(key)
          if (snapshot != null) {
            snapshotStream = snapshot.inputStreams[0]
            inputStream = ObjectInputStream(
              snapshotStream
            )
            val segObject = inputStream.readObject()
            segment = segObject as Segment?
            if (segment != null) {
              // Copying a disk hit into memory lets the next read skip deserialization, but it can
              // evict another segment and fire onMemoryEvicted.
              memoryCache.put(segId, segment)
            }
          }
        } catch (e: IOException) {
          e.printStackTrace()
        } catch (e: ClassNotFoundException) {
          e.printStackTrace()
        } finally {
          closeQuietly(inputStream)
          closeQuietly(snapshotStream)
        }
        if (segment == null) {
          return null
        } else if (segment.segId != segId) {
          Logger.e("diskCache segId " + segment.segId + " not match " + segId)
          return null
        }
      }
      segment
    }
  }

  init {
    // At least one level must be enabled. A memory limit of 0 on its own is allowed because
    // initMemoryCache raises it to 1.
    if (memoryLimit == 0 && diskLimit == 0L) {
      throw IllegalStateException("Disable memoryCache and diskCache at the same time!")
    }
    diskEnabled = diskLimit != 0L
    initMemoryCache(memoryLimit)
    if (diskEnabled) {
      // The Long millisecond time is cut to its low 32 bits before dividing by 1000, so this value
      // can be negative and changes between constructions.
      val versionCode = Date().time.toInt() / 1000
      // cacheDir must be non-null whenever diskLimit is non-zero, otherwise this throws
      // NullPointerException.
      initDiskLruCache(cacheDir!!, versionCode, diskLimit)
    }
  }
}
