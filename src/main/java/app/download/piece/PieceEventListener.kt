/*
 * Engine errors reported to the app, each as an EngineException that carries a message.
 */
package app.download.piece

import app.p2p.core.EngineException

interface PieceEventListener {
    fun onEventA(event: EngineException)
    fun onEventB(event: EngineException)
    fun onHttpError(event: EngineException)
    fun onP2pError(event: EngineException)
}
