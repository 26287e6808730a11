/*
 * The app's listener reaches the scheduler through ChannelClient, which hands it to
 * SessionFactory.createSession.
 */
package app.download.piece

/**
 * P2P statistics and state reported to the app.
 */
interface P2pListener {
    fun onPendingKb(kb: Int)
    fun onDownloadKb(kb: Int, speed: Int)
    fun onUploadKb(kb: Int, speed: Int)
    fun onPeerList(peers: List<String>)
    fun setLoading(loading: Boolean)
    fun setActive(active: Boolean)
}
