package app.download.piece

import app.p2p.core.EngineException

interface PieceEventListener {
    fun onEventA(event: EngineException)
    fun onEventB(event: EngineException)
    fun onEventC(event: EngineException)
    fun onEventD(event: EngineException)
}
