package app.stream

/**
 * Cancellation flag for the upload of one segment.
 */
data class UploadInterrupter(
    val currentSegId: String?,
    val sn: Long,
    val level: Int,
    @Volatile var canceled: Boolean
)
