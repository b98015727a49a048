/*
 * Drives a FlingSettleJob through runJob on the virtual clock of runTest and checks how a run
 * ends: at the plan's target, at an upper bound, at its timeout or by cancellation. The settle
 * helper records the value at each frame through the job's per-frame block.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AnimationTest {
    /**
     * Wraps a Float as a one-element ValueVector and reads element 0 back, so values, bounds and
     * velocities here are single-component.
     */
    private val floats = VectorConverter({ ValueVector(floatArrayOf(it as Float)) }, { (it as ValueVector).values[0] })

    private suspend fun settle(value: AnimatedValue, target: Float, frames: MutableList<Any?>, timeout: Long = 10_000): ResultPair {
        val block: (Any?) -> Any? = { frames.add((it as AnimatedValue).internalState.valueState.getValue()) }
        // runJob passes null as the job's argument; the job is built and invoked with the caller's
        // continuation c, so settle resumes with the ResultPair when the run ends.
        return runJob(null) { c -> { _, _ -> FlingSettleJob(value, 5f, AnimationPlan(target, 160), timeout, block, c).invoke(c) } } as ResultPair
    }

    @Test
    fun runsToThePlansTarget() = runTest {
        val value = AnimatedValue(0f, floats)
        val frames = ArrayList<Any?>()
        val result = settle(value, 100f, frames)
        assertEquals(EndReason.Finished, result.endReason)
        assertEquals(100f, result.endState.valueState.getValue())
        // Ten frames from 0 to 100, the first at 10: the run moves by 10 each frame.
        assertEquals(10, frames.size)
        assertEquals(10f, frames.first())
        assertEquals(100f, value.internalState.valueState.getValue())
        assertEquals(100f, value.targetState.getValue())
        assertEquals(false, value.runningState.getValue())
        assertEquals(0f, value.internalState.velocityVector.values[0])
    }

    @Test
    fun stopsAtABound() = runTest {
        val value = AnimatedValue(0f, floats, upperBound = ValueVector(floatArrayOf(35f)))
        val frames = ArrayList<Any?>()
        val result = settle(value, 100f, frames)
        assertEquals(EndReason.BoundReached, result.endReason)
        assertEquals(35f, result.endState.valueState.getValue())
        // The fourth step would reach 40, so it stops at the bound of 35.
        assertEquals(listOf(10f, 20f, 30f, 35f), frames)
    }

    @Test
    fun endsAtTheTimeout() = runTest {
        val frames = ArrayList<Any?>()
        val result = settle(AnimatedValue(0f, floats), 100f, frames, timeout = 48)
        assertEquals(EndReason.Finished, result.endReason)
        // A timeout of 48 leaves room for three steps, 10, 20 and 30, and the run still reports
        // Finished.
        assertEquals(30f, result.endState.valueState.getValue())
    }

    @Test
    fun cancelledRunStopsRunning() = runTest {
        val value = AnimatedValue(0f, floats)
        val job = launch { settle(value, 100f, ArrayList()) }
        advanceTimeBy(40)
        assertEquals(true, value.runningState.getValue())
        assertTrue(value.internalState.velocityVector.values[0] > 0f)
        // After 40 ms of virtual time the run is mid-flight; cancelling it must clear the running
        // flag and the velocity, as a finished run does.
        job.cancel()
        job.join()
        assertEquals(false, value.runningState.getValue())
        assertEquals(0f, value.internalState.velocityVector.values[0])
        assertTrue(job.isCancelled)
    }
}
