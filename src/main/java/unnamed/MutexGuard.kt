package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.sync.Mutex

class MutexGuard(name: String) {
    /**
     * Lock taken around the blocks passed to [withLock] and [withLockIfAvailable].
     */
    val mutex = Mutex()
    
    val counter = TaggedBox(5)
    
    val limiter = TaggedBox(29, TaggedParams(2, null, 1))
    
    /**
     * Throws if the counter's payload is not an `AtomicInteger`.
     */
    val count: Int?
        get() = (counter.payload as AtomicInteger).get()

    suspend fun withLock(block: (Any?) -> Any?): Any? {
        mutex.lock()
        try {
            return suspendCoroutineUninterceptedOrReturn { continuation -> block.invoke(continuation) }
        } finally {
            mutex.unlock(null)
        }
    }

    // Runs the block either way; it is told whether the lock could be taken.
    suspend fun withLockIfAvailable(block: (Any?, Any?) -> Any?): Any? {
        val locked = mutex.tryLock()
        try {
            return suspendCoroutineUninterceptedOrReturn { continuation -> block.invoke(locked, continuation) }
        } finally {
            // Only a lock this call actually took is released; when `tryLock` failed, another
            // holder still owns it.
            if (locked) {
                mutex.unlock(null)
            }
        }
    }
}
