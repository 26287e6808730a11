/*
 * Holds a peer's id, read from the JSON key "id", and a mutable intermediator.
 */
package app.p2p

import com.google.gson.annotations.SerializedName

data class Peer(
    @field:SerializedName("id")
    val id: String? = null,
    var intermediator: String? = null,
)
