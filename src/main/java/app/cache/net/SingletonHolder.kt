package app.cache.net

/**
 * Base for companions that hold one lazily created instance; [creator] runs at most once.
 */
abstract class SingletonHolder<T> {
    abstract val creator: () -> T

    @Volatile
    private var instance: T? = null

    fun getInstance(): T {
        val i = instance
        if (i != null) {
            return i
        }
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator()
                instance = created
                created
            }
        }
    }

    fun get(): T {
        return getInstance()
    }
}
