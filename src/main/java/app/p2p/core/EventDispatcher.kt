package app.p2p.core

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.cache.net.SingletonHolder
import app.download.piece.PieceEventListener

class EventDispatcher {

    var listener: PieceEventListener? = null

    /**
     * Runs on the caller's thread; does nothing while no listener is set.
     */
    fun dispatchEvent(event: EngineException) {
        listener?.onEventC(event)
    }

    fun dispatchEventAlt(event: EngineException){
        listener?.onEventD(event)
    }

    /**
     * Re-posts each callback as a Message so the wrapped listener runs on the main thread, in send
     * order.
     */
    private class MainThreadHandler(private val listener: PieceEventListener) :
        Handler(Looper.getMainLooper()), PieceEventListener {

        /**
         * The codes are not in letter order (D is 2, B is 3); handleMessage must map each code
         * back to the same callback.
         */
        private val codeA = 1

        private val codeD = 2

        private val codeB = 3

        private val codeC = 4


        override fun onEventA(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeA
            msg.obj = event
            sendMessage(msg)
        }

        override fun onEventB(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeB
            msg.obj = event
            sendMessage(msg)
        }

        override fun onEventC(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeC
            msg.obj = event
            sendMessage(msg)
        }

        override fun onEventD(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeD
            msg.obj = event
            sendMessage(msg)
        }


        /**
         * Messages with any other code are ignored; obj must be an EngineException or the cast
         * throws.
         */
        override fun handleMessage(message: Message) {
            val what = message.what
            if (what == codeA) listener.onEventA(message.obj as EngineException)
            else if (what == codeD) listener.onEventD(message.obj as EngineException)
            else if (what == codeB) listener.onEventB(message.obj as EngineException)
            else if (what == codeC) listener.onEventC(message.obj as EngineException)
        }
    }


    companion object : SingletonHolder<EventDispatcher>() {
        override val creator: () -> EventDispatcher = { EventDispatcher() }
    }
}
