package app.media

import java.net.URL

/**
 * A playlist of variant streams: the URI after each #EXT-X-STREAM-INF, resolved against baseUri.
 */
class MasterPlaylist(baseUri: String, val mediaPlaylistUrls: List<URL>) : HlsPlaylist(baseUri)
