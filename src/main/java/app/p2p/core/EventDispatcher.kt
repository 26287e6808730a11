/*
 * Holds one optional PieceEventListener and forwards HTTP and P2P error events to it on the
 * caller's thread. MainThreadHandler is a Handler bound to the main looper that also implements
 * PieceEventListener. Each of its callbacks packs the event into a Message tagged with an integer
 * code. handleMessage later unpacks the message on the main thread and calls the same callback on
 * the wrapped listener.
 */
package app.p2p.core

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.cache.net.SingletonHolder
import app.download.piece.PieceEventListener

class EventDispatcher {

    /**
     * When this is null, the dispatch methods do nothing and the event is dropped.
     */
    var listener: PieceEventListener? = null

    fun dispatchHttpError(event: EngineException) {
        listener?.onHttpError(event)
    }

    fun dispatchP2pError(event: EngineException){
        listener?.onP2pError(event)
    }

    /**
     * Callbacks may be called from any thread; the main looper delivers the messages in the order
     * they were sent.
     */
    private class MainThreadHandler(private val listener: PieceEventListener) :
        Handler(Looper.getMainLooper()), PieceEventListener {

        /**
         * The codes are not in declaration order (the P2P error is 2, B is 3); handleMessage must
         * map each code back to the same callback.
         */
        private val codeA = 1

        private val codeP2pError = 2

        private val codeB = 3

        private val codeHttpError = 4


        override fun onEventA(event: EngineException) {
            // obtainMessage takes a message from the shared pool and sets this handler as its
            // target.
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

        override fun onHttpError(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeHttpError
            msg.obj = event
            sendMessage(msg)
        }

        override fun onP2pError(event: EngineException) {
            val msg = obtainMessage()
            msg.what = codeP2pError
            msg.obj = event
            sendMessage(msg)
        }


        /**
         * Messages with an unknown code are ignored; obj is cast back to EngineException.
         */
        override fun handleMessage(message: Message) {
            val what = message.what
            if (what == codeA) listener.onEventA(message.obj as EngineException)
            else if (what == codeP2pError) listener.onP2pError(message.obj as EngineException)
            else if (what == codeB) listener.onEventB(message.obj as EngineException)
            else if (what == codeHttpError) listener.onHttpError(message.obj as EngineException)
        }
    }


    /**
     * Supplies the factory that SingletonHolder uses to create the shared EventDispatcher.
     */
    companion object : SingletonHolder<EventDispatcher>() {
        override val creator: () -> EventDispatcher = { EventDispatcher() }
    }
}
