package app.media

/**
 * A parsed playlist; [baseUri] is the URL it was fetched from.
 */
abstract class HlsPlaylist(val baseUri: String)
