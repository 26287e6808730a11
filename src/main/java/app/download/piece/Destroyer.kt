/*
 * Anything that can be told to destroy itself; what that does is left to the implementer.
 */
package app.download.piece

interface Destroyer {
    fun destroy()
}
