/*
 * Two constructors: one keeps only a message, the other wraps a causing Throwable.
 */
package app.p2p.core

/**
 * An engine error handed to the app through [EventDispatcher]; it is dispatched, not thrown.
 */
class EngineException : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}
