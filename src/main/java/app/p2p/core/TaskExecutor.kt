/*
 * Runs background tasks on one shared fixed-size thread pool, created once through
 * SingletonHolder. The pool's threads come from NamedThreadFactory, which names them in sequence
 * and gives them normal, non-daemon settings.
 */
package app.p2p.core

import app.cache.net.SingletonHolder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class TaskExecutor private constructor() {

    private val executor: ExecutorService

    init {
        // Twice the processor count plus one, with a floor of seven: 2 cores give 5, which is
        // raised to 7, and 8 cores give 17.
        var corePoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1
        if (corePoolSize < 7) {
            corePoolSize = 7
        }
        com.orhanobut.logger.Logger.i("Create FixedThreadPool with corePoolSize $corePoolSize")
        executor = Executors.newFixedThreadPool(
            corePoolSize,
            NamedThreadFactory("P2P-threadpool")
        )
    }

    /**
     * Failures at submission are caught and printed, so a rejected task is dropped without the
     * caller knowing.
     */
    fun execute(task: Runnable?) {
        try {
            executor.execute(task)
        } catch (e: Exception) {
            // RejectedExecutionException
            // 也可能会出现 NullPointerException
            e.printStackTrace()
        }
    }

    private class NamedThreadFactory(name: String) :
        ThreadFactory {
        private val group: ThreadGroup
        private val threadCounter = AtomicInteger(1)
        private val namePrefix = "$name-thread-"

        override fun newThread(r: Runnable): Thread {
            // The counter starts at 1, so threads are named P2P-threadpool-thread-1, -2, and so
            // on; a stack size of 0 lets the VM choose.
            val thread = Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0)
            // New threads inherit daemon status and priority from the thread that creates them, so
            // both are reset here.
            if (thread.isDaemon) {
                thread.isDaemon = false
            }
            if (thread.priority != Thread.NORM_PRIORITY) {
                thread.priority = Thread.NORM_PRIORITY
            }
            return thread
        }

        init {
            val securityManager = System.getSecurityManager()
            group = if (securityManager != null) securityManager.threadGroup else
                Thread.currentThread().threadGroup
        }
    }


    companion object : SingletonHolder<TaskExecutor>() {
        override val creator: () -> TaskExecutor = { TaskExecutor() }
    }
}
