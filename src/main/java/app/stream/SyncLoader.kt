/*
 * Assembles one segment from 64000-byte pieces sent by up to two peers, one filling from the front
 * and one from the back. Each accepted piece moves forwardOffset up or reverseOffset down, and the
 * pieces are joined and passed to the listener once the two offsets are adjacent. When a peer
 * leaves or a timer fires, sync either waits once, chokes the slowest peer, or requests the
 * unfilled byte gap over HTTP with a Range header. Peer callbacks and the timer thread share the
 * offsets and buffers, so piece placement runs under the object lock.
 */
package app.stream

import app.download.piece.Destroyer
import app.download.piece.DcPeer
import app.download.piece.PieceDataCallback
import app.download.piece.ProxyConfig
import app.download.piece.LoadListener
import app.loader.loadSegment
import com.orhanobut.logger.Logger
import hls.segment.HlsSegment
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask

class SyncLoader(
	val bandwidth: BandwidthEstimator,
	private val config: ProxyConfig,
	val taskId: Long,
	val level: Int,
	private val rangeSupported: Boolean,
	@Volatile var listener: LoadListener,
	ext: SynthesizerExtra?
): Destroyer {
	var info = DataChannelPieceMsg(taskId, "", level, 0, 0, false)
	var segment: HlsSegment? = null
	var startTime = 0L
	private var loadedBytes = 0L
	var forwardPeer: DcPeer? = null
	var reversePeer: DcPeer? = null
	/**
	 * One slot per piece, indexed by zero-based piece offset.
	 */
	var buffers: Array<ByteBuffer?>? = null
	@Volatile var destroyed = false
	/**
	 * Set by the first HTTP range request, so sync never starts a second one.
	 */
	var continued = false
	var waitingRemain = false
	@Volatile private var httpBytes = 0
	@Volatile private var p2pBytes = 0
	var deadline = 0L
	@Volatile var cancelled = false
	/**
	 * Milliseconds allowed for the remaining load; replaced by httpLoadTime when an extra is
	 * given.
	 */
	var waitTimeout: Long = 2000L
	val timer = Timer()
	/**
	 * -1 means no front piece yet, so an HTTP range starts at the segment's first byte.
	 */
	@Volatile var forwardOffset = -1
	@Volatile var reverseOffset = 10000

	init {
		ext?.let {
			applyExtra(it)
		}
	}

	/**
	 * With resetOffset, that side's progress is dropped: the back end returns to the piece count
	 * (5 pieces gives 5), or 10000 if the count is unknown, and the front returns to -1.
	 */
	fun detach(target: DcPeer, resetOffset: Boolean = false) {
		target.dataCallback = null
		if (target === reversePeer) {
			reversePeer = null
			if (resetOffset) {
				val packets = info.attachments
				reverseOffset = if (packets <= 0) 10000 else packets
			}
		} else {
			forwardPeer = null
			if (resetOffset) forwardOffset = -1
		}
		// no peer left: finish through sync
		if (forwardPeer == null && reversePeer == null) sync(false, true)
	}

	/**
	 * Holds the lock that onPieceLoaded takes, so buffers are not cleared mid-placement;
	 * afterwards sync returns at once.
	 */
	@Synchronized
	override fun destroy() {
		Logger.i("destroy syn")
		cancelDownloads()
		destroyed = true
		timer.cancel()
		forwardPeer?.dataCallback = null
		forwardPeer = null
		forwardOffset = -1
		reversePeer?.dataCallback = null
		reversePeer = null
		reverseOffset = 10000
		buffers = null
	}

	/**
	 * Runs once per loader; a peer gets PIECE_CANCEL only when a segment id is known, it is still
	 * downloading, no ack is pending and more than 2 chunks remain.
	 */
	fun cancelDownloads() {
		if (cancelled) return
		cancelled = true
		fun cancel(d: DcPeer) {
			val (sn, segId, level) = info
			if (segId == "" || !d.downloading) return
			if (!d.ackPending && d.pendingChunks > 2) {
				Logger.w("cancel download $sn remain packets ${d.pendingChunks}")
				d.sendJson(mapOf("event" to "PIECE_CANCEL", "seg_id" to segId, "sn" to sn, "level" to level))
			}
		}
		forwardPeer?.let(::cancel)
		reversePeer?.let(::cancel)
	}

	fun scheduleSync(delay: Long, waitRemain: Boolean) {
		if (delay > 0) {
			timer.schedule(object : TimerTask() {
				override fun run() {
					sync(waitRemain, true)
				}
			}, delay)
		}
	}

	/**
	 * A peer already serving the back end is refused; the first attach on either side starts the
	 * clock.
	 */
	fun attachLeft(target: DcPeer) {
		if (target === reversePeer) return
		forwardPeer = target
		if (hasRight()) logParallel()
		if (startTime == 0L) startTime = System.currentTimeMillis()
		target.dataCallback = PieceDataCallback(this, target)
	}

	fun applyExtra(ext: SynthesizerExtra) {
		segment = ext.segment
		waitTimeout = ext.httpLoadTime
	}

	/**
	 * Fails when the size or loaded bytes are zero; otherwise may wait once (the retry passes
	 * waitRemain false), chokes the peer with the lowest rate, then fetches the gap over HTTP if
	 * ranges are allowed, else reports an error.
	 */
	fun sync(waitRemain: Boolean, checkTimeout: Boolean) {
		if (destroyed) return
		val (sn, _, level, expectedSize, packets) = info
		if (expectedSize == 0 || loadedBytes == 0L) {
			Logger.w("syn load timeout $level-$sn url ${segment?.urlString}")
			listener.onSynthesizerError(info, segment)
			return
		}
		if (waitRemain && loadedBytes > 0) {
			Logger.w("syn ${packets - (reverseOffset - forwardOffset - 1)} of $packets packets loaded")
			if (shouldWaitRemain(waitTimeout)) {
				waitingRemain = true
				Logger.i("syn wait for remain ${waitTimeout + 200}")
				scheduleSync(waitTimeout + 200, false)
				return
			}
		}
		if (checkTimeout) {
			val slowest = listOfNotNull(forwardPeer, reversePeer).minByOrNull { it.getDownloadRate() }
			if (slowest != null) {
				Logger.w("timeout while downloading from %s, %d of %d packets loaded pieceMsg %d",
					slowest.remotePeerId, slowest.receivedChunks.size, slowest.currentPiece.attachments, slowest.currentPiece.sn)
				slowest.maybeChoke(false)
			}
		}
		if (rangeSupported) {
			segment?.urlString?.let { url ->
				if (!continued) {
					val sn = info.sn
					val level = info.level
					val expectedSize = info.dataSize
					val headers = segment?.headers
					val start: Int
					val end: Int
					// The first 6 characters, "bytes=", are dropped: "bytes=1000-5000" gives start
					// 1000 and end 5000, and an open end gives 0.
					if (headers != null && headers.containsKey("Range")) {
						val range = headers["Range"]!!.substring(6)
						val sp = range.split("-".toRegex()).toTypedArray()
						start = sp[0].toInt()
						end = if (sp.size == 2 && sp[1].isNotEmpty()) sp[1].toInt() else 0
					} else {
						start = 0
						end = 0
					}
					val fw = forwardOffset
					val rw = reverseOffset
					val maxIndex = if (end > 0) end else expectedSize - 1
					// Skips every piece up to forwardOffset: with start 0 and fw 1 the request
					// begins at 128000.
					var range = "bytes=" + (if (fw >= 0) start + (fw + 1) * 64000 else start) + "-"
					// Piece count rounded up: 150000 bytes gives 2 full pieces plus one partial,
					// so 3.
					val expectAttachments = expectedSize / 64000 + if (expectedSize % 64000 > 0) 1 else 0
					// A reverse offset outside the piece range, such as 10000, means nothing came
					// from the back, so the end stays maxIndex or open.
					if (rw >= 0 && rw < expectAttachments) {
						val remain = if (expectedSize % 64000 > 0) expectedSize % 64000 else 64000
						// Example: expectedSize 150000 gives 3 pieces, remain 22000 and maxIndex
						// 149999. With rw 2 the range ends at 127999, before the reverse-loaded
						// tail. A last piece of a full 64000 bytes counts whole.
						range += maxIndex - (remain + 64000 * (expectAttachments - rw - 1))
					} else if (end != 0) {
						range += maxIndex
					}
					(headers as MutableMap<String, String>)["Range"] = range
					val now = System.currentTimeMillis()
					Logger.i("continue download $level-$sn from $url range: $range")
					continued = true
					val rangeSegment = HlsSegment(level, sn, url, range, config)
					// The listener receives the front offset read before the request; peer
					// downloads are cancelled only after the HTTP load starts.
					loadSegment(rangeSegment, headers,
						SegmentLoadListener(this, rangeSegment, now, fw), config.httpOptions, false)
					cancelDownloads()
				}
				return
			}
		}
		Logger.w("syn rangeSupported $rangeSupported url ${segment?.urlString}")
		listener.onSynthesizerError(info, segment)
		cancelDownloads()
	}
	
	/**
	 * True early on (under 500 ms, or under 1000 ms with data and a budget above 3000); later true
	 * when the combined peer rate meets (dataSize - peer-buffered bytes) / remainLoadTime, e.g.
	 * (300000 - 100000) / 2000 = 100, met by a rate of 150.
	 */
	fun shouldWaitRemain(remainLoadTime: Long): Boolean {
		if (remainLoadTime <= 0) return false
		val used = System.currentTimeMillis() - startTime
		if (used < 500 || used < 1000 && loadedBytes > 0 && remainLoadTime > 3000) return true
		if (loadedBytes == 0L || remainLoadTime <= 0) return false
		val speed = totalSpeed()
		var buffered = 0
		listOfNotNull(forwardPeer, reversePeer).forEach {
			buffered += it.receivedBytes
		}
		val requiredSpeed = (info.dataSize - buffered) / remainLoadTime
		Logger.i("syn remainLoadTime $remainLoadTime speed $speed required $requiredSpeed")
		return requiredSpeed > 0 && speed >= requiredSpeed
	}
	
	
	/**
	 * index is one-based. Returns false for an out-of-range or repeated offset and once the
	 * segment is finished or failed; true means more pieces are expected.
	 */
	fun onPieceLoaded(reverse: Boolean, index: Int, buffer: ByteBuffer, fromPeer: Boolean): Boolean {
		val offset = index - 1
		val met = synchronized(this) {
			val bufs = buffers
			if (bufs != null && offset !in bufs.indices) {
				Logger.e("$level-$taskId piece index $index out of range ${bufs.size}")
				return false
			}
			if (reverse) {
				if (reverseOffset == offset) {
					Logger.w("syn reverseOffset is $offset already")
					return false
				}
				reverseOffset = offset
			} else {
				if (forwardOffset == offset) {
					Logger.w("syn forwardOffset is $offset already")
					return false
				}
				forwardOffset = offset
			}
			buffers?.set(offset, buffer)
			forwardOffset == reverseOffset - 1
		}
		loadedBytes += buffer.remaining()
		if (fromPeer) p2pBytes += buffer.remaining() else httpBytes += buffer.remaining()
		// The ends are checked under the lock, so only the piece that makes them meet finishes
		// the segment.
		if (!met) return true
		listOfNotNull(forwardPeer, reversePeer).forEach { it.missCount = 0 }
		timer.cancel()
		val time = System.currentTimeMillis() - startTime
		// Average over the whole load: 640000 bytes in 2000 ms gives 320.
		val speed = if (time > 0) info.dataSize / time else 0L
		var totalSize = 0
		val packets = info.attachments
		// Every slot up to the piece count must be filled; a gap reports an error instead of
		// output.
		if (packets > 0) {
			repeat (packets) { i ->
				if (i >= buffers!!.size || buffers!![i] == null) {
					Logger.e("$level-$taskId bufArr index $i is null")
					listener.onSynthesizerError(info, segment)
					return false
				}
				totalSize += buffers!![i]!!.remaining()
			}
		}
		val segBuf = ByteBuffer.allocate(totalSize)
		if (packets > 0) {
			repeat(packets) {
				val buf = buffers!![it]!!
				segBuf.put(buf.array(), 0, buf.remaining())
			}
		}
		(segBuf as Buffer).flip()
		// The backing array is exactly totalSize long, so byteLength is the sum of the piece
		// lengths.
		val data = segBuf.array()
		val byteLength = data.size
		if (byteLength == info.dataSize) {
			listener.onSynthesizerOutput(HlsSegment(level, taskId, segment?.urlString ?: "", null, config).also {
				it.data = data
				it.contentType = HlsSegment.contentTypeDefault
			}, SynthesizerInfo(speed.toInt(), httpBytes, p2pBytes))
		} else {
			Logger.e("$level-$taskId expectedSize ${info.dataSize} not equal to byteLength $byteLength forwardOffset $forwardOffset reverseOffset $reverseOffset")
			listener.onSynthesizerError(info, segment)
		}
		return false
	}

	fun attachRight(target: DcPeer) {
		if (target === forwardPeer) return
		reversePeer = target
		if (hasLeft()) logParallel()
		if (startTime == 0L) startTime = System.currentTimeMillis()
		target.dataCallback = PieceDataCallback(this, target)
	}

	fun hasLeft(): Boolean {
		return forwardPeer != null
	}

	fun hasRight(): Boolean {
		return reversePeer != null
	}

	private fun totalSpeed(): Int {
		var total = 0
		listOfNotNull(forwardPeer, reversePeer).forEach { total += it.getDownloadRate() }
		return total
	}

	private fun logParallel() {
		val (sn) = info
		Logger.i("syn parallel loading ${info.level}-$sn")
	}

	/**
	 * Missing bytes are estimated as dataSize minus the loaded pieces at 64000 each. Returns false
	 * with no HTTP speed, when peers already match it, or when the rest fits in httpSpeed times
	 * waitTimeout; otherwise compares a projected figure against one piece.
	 */
	fun canSplitRemain(): Boolean {
		val remainingBytes = info.dataSize - 64000*(info.attachments - (reverseOffset - forwardOffset - 1))
		if (bandwidth.httpSpeed <= 0) return false
		val loadTime = waitTimeout
		val speed = totalSpeed()
		if (speed >= bandwidth.httpSpeed || remainingBytes <= bandwidth.httpSpeed*loadTime) return false
		val timeLeft = deadline + loadTime - System.currentTimeMillis()
		val maxLoadedBytes = timeLeft*bandwidth.httpSpeed
		val newLoadedTime = (maxLoadedBytes - remainingBytes)/(bandwidth.httpSpeed - speed)*speed
		return newLoadedTime < 64000
	}
}
