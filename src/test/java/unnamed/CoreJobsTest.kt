/*
 * Tests MutexGuard's lock helpers and PeriodicPollJob on runTest's virtual clock, and checks that
 * state-machine jobs refuse misuse. Blocks for the guard are plain functions that receive a
 * continuation, built by the block helper through Coroutines.call, so their results and exceptions
 * come back through withLock.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreJobsTest {
    /** A block for MutexGuard: a suspending call made with the continuation it is handed. */
    private fun block(body: suspend () -> Any?): (Any?) -> Any? = { Coroutines.call(it as Continuation<Any?>, body) }

    @Test
    fun withLockRunsBlocksOneAtATimeAndReleasesOnFailure() = runTest {
        val guard = MutexGuard("guard")
        val order = ArrayList<String>()
        val first = async { guard.withLock(block { order.add("first in"); delay(100); order.add("first out"); 1 }) }
        // runCurrent lets the first block take the lock and suspend in its delay before the second
        // is launched, so the recorded order shows the second waited for the release.
        runCurrent()
        val second = async { guard.withLock(block { order.add("second"); 2 }) }
        assertEquals(1, first.await())
        assertEquals(2, second.await())
        assertEquals(listOf("first in", "first out", "second"), order)

        // The exception thrown inside the block comes out of withLock with its message; the next
        // call succeeding shows the lock was released on failure.
        val failure = runCatching { guard.withLock(block { delay(10); throw IllegalArgumentException("boom") }) }
        assertEquals("boom", failure.exceptionOrNull()?.message)
        assertEquals(3, guard.withLock(block { 3 }))

        (guard.counter.payload as AtomicInteger).set(7)
        // A TaggedBox made without params holds an AtomicInteger, so setting that counter to 7
        // shows count reads it.
        assertEquals(7, guard.count)
    }

    @Test
    fun withLockIfAvailableTellsWhetherTheLockWasFree() = runTest {
        val guard = MutexGuard("guard")
        // Each try block asserts the locked flag it is given and returns that flag, so
        // withLockIfAvailable's result is the flag itself.
        val tryBlock: (Boolean) -> (Any?, Any?) -> Any? = { expected -> { locked, c -> assertEquals(expected, locked); Coroutines.call(c as Continuation<Any?>) { locked } } }
        assertEquals(true, guard.withLockIfAvailable(tryBlock(true)))
        val holder = launch { guard.withLock(block { delay(1000) }) }
        // runCurrent makes the launched holder take the lock and sit in its 1000 ms delay before
        // the try.
        runCurrent()
        assertEquals(false, guard.withLockIfAvailable(tryBlock(false)))
        // The failed try released nothing: the holder still has the lock.
        assertFalse(guard.mutex.tryLock())
        holder.join()
        assertEquals(true, guard.withLockIfAvailable(tryBlock(true)))
    }

    @Test
    fun pollJobFlushesWithShrinkingWaitsUntilDeactivated() = runTest {
        val active = MutableValueState(true)
        val times = ArrayList<Long>()
        val flusher = MutableValueState({ times.add(currentTime) } as () -> Any?)
        val job = launch { runJob(this) { PeriodicPollJob(true, active, flusher, it) } }
        // 600 + 200 + 192 + 184 + 1 = 1177 ms: the first flush comes at 600, then the waits shrink
        // by 8 each time; the next flush would be at 1176 + 176 = 1352, past the window.
        advanceTimeBy(600 + 200 + 192 + 184 + 1)
        assertEquals(listOf(600L, 800L, 992L, 1176L), times)
        // Turning the state off ends the job: no flush in the next 10 s.
        active.setValue(false)
        advanceTimeBy(10_000)
        assertEquals(4, times.size)
        assertTrue(job.isCompleted)

        // The waits never drop under 40 ms.
        times.clear()
        active.setValue(true)
        val long = launch { runJob(this) { PeriodicPollJob(true, active, flusher, it) } }
        advanceTimeBy(20_000)
        long.cancel()
        // After 20 s the gap between the last two flushes has stopped shrinking at 40.
        assertEquals(40L, times.last() - times[times.size - 2])
    }

    @Test
    fun pollJobReturnsAtOnceWhenDisabledOrInactive() = runTest {
        var flushes = 0
        val flusher = MutableValueState({ flushes++ } as () -> Any?)
        // One case is disabled with an active state, the other enabled with an inactive one; each
        // finishes after a single yield.
        for ((enabled, active) in listOf(false to true, true to false)) {
            val job = launch { runJob(this) { PeriodicPollJob(enabled, MutableValueState(active), flusher, it) } }
            yield()
            assertTrue(job.isCompleted)
        }
        assertEquals(0, flushes)
    }

    @Test
    fun stateMachinesRefuseAResumeBeforeInvokeAndAMissingCreate() {
        val completion = Continuation<Any?>(EmptyCoroutineContext) {}
        // stateIndex is set by hand to a state the job never reached through invoke, so
        // invokeSuspend must fail with that exact message.
        val smoothing = SmoothingJob(ScrollLogic(ScrollState(), ScrollDispatcher()), completion).apply { stateIndex = 4 }
        assertEquals("call to 'resume' before 'invoke' with coroutine", runCatching { smoothing.invokeSuspend(Unit) }.exceptionOrNull()?.message)
        val fling = FlingSettleJob(AnimatedValue(0f, VectorConverter({ ValueVector(floatArrayOf(0f)) }, { 0f })), 0f, AnimationPlan(0f, 0), 0, { it }, completion)
        // Building a FlingSettleJob through create is refused.
        assertTrue(runCatching { fling.create(completion, null) }.exceptionOrNull() is UnsupportedOperationException)
    }
}
