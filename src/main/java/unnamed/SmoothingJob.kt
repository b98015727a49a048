/*
 * Runs a fling in three steps, each of which may suspend. First, the dispatcher's preFling takes
 * part of the available velocity. Then the animator flings with the remainder. Finally, postFling
 * receives what the fling used and what was left over. stateIndex values 1 to 3 record which step
 * a resumed call returns from. velocity and settledValue keep the values across suspensions. The
 * label < 2 and label < 3 checks let a resumed call finish the remaining steps in order.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SmoothingJob(
    val animator: ScrollLogic,
    continuation: Continuation<Any?>
) : CoroutineLambda(2, continuation), (Any?, Any?) -> Any? {
    /**
     * After the first step this holds the velocity passed to fling; after the second step it holds
     * fling's leftover.
     */
    var settledValue: Long = 0L
    var stateIndex = 0
    var velocity: Long = 0L

    /**
     * Builds a fresh instance carrying the given velocity and starts it at stateIndex 0.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val available = (value as PackedVelocity).packed
        val continuation = completion as Continuation<Any?>
        val job = SmoothingJob(animator, continuation)
        job.velocity = available
        return job.invokeSuspend(Unit)
    }

    override fun create(continuation: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val applied = (value as PackedVelocity).packed
        val smoothingJob = SmoothingJob(animator, continuation)
        smoothingJob.velocity = applied
        return smoothingJob
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.stateIndex
        val animator = this.animator
        val suspended = COROUTINE_SUSPENDED
        var outcome: Any? = result
        val available: Long
        var remaining = 0L
        var leftover = 0L
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(outcome)
                available = velocity
                val dispatcher = animator.dispatcher
                this.velocity = available
                this.stateIndex = 1
                outcome = dispatcher.preFling(available, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
            1 -> {
                available = velocity
                ResultChecks.throwOnFailure(outcome)
            }
            2 -> {
                remaining = settledValue
                available = velocity
                ResultChecks.throwOnFailure(outcome)
            }
            3 -> {
                leftover = settledValue
                available = velocity
                ResultChecks.throwOnFailure(outcome)
            }
            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // When resumed at stateIndex 1, outcome is the value delivered for preFling, so the
        // subtraction below works the same as on the path that did not suspend.
        if (label < 2) {
            // what the dispatcher took before the fling is not flung
            remaining = PackedVelocity.minus(available, (outcome as PackedVelocity).packed)
            this.velocity = available
            this.settledValue = remaining
            this.stateIndex = 2
            outcome = animator.fling(remaining, this)
            if (outcome === suspended) {
                return suspended
            }
        }
        if (label < 3) {
            leftover = (outcome as PackedVelocity).packed
            val dispatcher = animator.dispatcher
            // consumed is what the fling used. For example, a remainder of 70 with 10 left over
            // gives 60, treating the values as single numbers.
            val consumed = PackedVelocity.minus(remaining, leftover)
            this.velocity = available
            this.settledValue = leftover
            this.stateIndex = 3
            outcome = dispatcher.postFling(consumed, leftover, this)
            if (outcome === suspended) {
                return suspended
            }
        }
        // The result is available minus whatever stays unused after postFling. Continuing the
        // example, with available 100, preFling 30, leftover 10 and postFling 4, the result is 100
        // − (10 − 4) = 94.
        return PackedVelocity(
            PackedVelocity.minus(available, PackedVelocity.minus(leftover, (outcome as PackedVelocity).packed))
        )
    }
}
