/*
 * Subclasses supply creator; the first getInstance or get builds the instance, and every later
 * call returns that same one.
 */
package app.cache.net

/**
 * Base for companions that hold one lazily created instance; [creator] runs at most once.
 */
abstract class SingletonHolder<T> {
    abstract val creator: () -> T

    private val lazyInstance: T by lazy { creator() }

    fun getInstance(): T {
        return lazyInstance
    }

    fun get(): T {
        return getInstance()
    }
}
