/*
 * Tests two ResumeHandler jobs: one hands each gesture from a PointerScope channel to a callback,
 * with the given state and config, until the channel closes; the other scrolls a ScrollLogic by
 * each drag delta and feeds the velocity tracker.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PointerInputTest {
    @Test
    fun gesturesReachTheCallbackUntilInputEnds() = runBlocking {
        val pointer = PointerScope()
        val state = GestureState()
        val config = GestureConfig()
        val seen = ArrayList<Any?>()
        val callback: GestureCallback = { gesture, givenState, givenConfig ->
            assertSame(state, givenState)
            assertSame(config, givenConfig)
            seen.add(gesture)
        }
        val job = launch { runJob(this) { ResumeHandler(pointer, callback, state, config, it, 6) } }
        pointer.gestures.send("tap")
        pointer.gestures.send("press")
        // One yield lets the job take both queued gestures.
        yield()
        assertEquals(listOf("tap", "press"), seen)
        pointer.gestures.close()
        job.join()
        // Closing the channel ends the job normally, not by cancellation.
        assertTrue(job.isCompleted && !job.isCancelled)
    }

    @Test
    fun dragScrollsTheTargetByEachDelta() = runBlocking {
        val logic = ScrollLogic(ScrollState(0f, -1000f, 1000f), ScrollDispatcher())
        val handler = DragHandler(logic)
        fun delta(y: Float, time: Long, final: Boolean = false) = DragDelta(PackedOffset.pack(1f, y), time, final)
        handler.deltaChannel.send(delta(20f, 2))
        handler.deltaChannel.send(delta(-5f, 3))
        // Two deltas are queued before the job starts with its initial delta of 10 at time 1.
        val job = launch { runJob(logic) { ResumeHandler(handler, logic, ValueRef(delta(10f, 1)), it, 7) } }
        yield()
        // The second and third deltas were merged: one scroll covered both.
        assertEquals(25f, logic.scrollState.value)
        handler.deltaChannel.send(delta(7f, 4, final = true))
        job.join()
        // The final delta ends the job: 25 + 7 = 32.
        assertEquals(32f, logic.scrollState.value)
        // The tracker has the three queued deltas, but not the initial one.
        assertEquals(listOf(2L to 20f, 3L to -5f, 4L to 7f), handler.tracker.yTracker.points)
        assertEquals(listOf(1f, 1f, 1f), handler.tracker.xTracker.points.map { it.second })
        assertEquals(32f, PackedOffset.y(logic.appliedOffset))
    }
}
