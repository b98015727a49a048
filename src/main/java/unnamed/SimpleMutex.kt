package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

/** The lock of [MutexGuard], handed on to kotlinx.coroutines' Mutex. */
class SimpleMutex {
    private val mutex = Mutex()

    suspend fun lock() = mutex.lock()

    fun unlock(owner: Any?) = mutex.unlock(owner)

    fun tryLock(): Boolean = mutex.tryLock()
}

class TaggedParams(val first: Int, val second: Any?, val third: Int)

/** A value kept under a tag: its params when it is given some, else a counter. */
class TaggedBox(val tag: Int, val params: TaggedParams? = null) {
    val payload: Any? = params ?: AtomicInteger()
}
