/*
 * Runs one animation of an AnimatedValue as a resumable suspend lambda. On first entry it stores
 * the velocity converted from input, sets the target from the plan, and marks the value as
 * running. It then snapshots the current internal state into a new AnimState and hands that to
 * AnimationRunner.animate, together with a FrameUpdate that shares a BooleanHolder. stateIndex 0
 * means not started and 1 means waiting inside animate. When it finishes, or on cancellation, it
 * calls endAnimation. A normal finish returns a ResultPair holding the snapshot and an EndReason
 * read from the holder.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FlingSettleJob(
    val scope: AnimatedValue,
    val input: Any?,
    val request: AnimationPlan,
    val timeoutMillis: Long,
    val block: (Any?) -> Any?,
    continuation: Continuation<Any?>
) : CoroutineLambda(1, continuation), (Any?) -> Any? {
    /**
     * state and resultHolder keep the snapshot and flag across the suspension, so a call resumed
     * at stateIndex 1 can build the same result.
     */
    var state: AnimState? = null
    var resultHolder: BooleanHolder? = null
    var stateIndex = 0

    /**
     * Makes a fresh instance with the given continuation and starts it at stateIndex 0, whatever
     * state this instance is in.
     */
    override fun invoke(value: Any?): Any? {
        val continuation = value as Continuation<Any?>
        return FlingSettleJob(
            scope, input, request, timeoutMillis, block, continuation
        ).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val plan = this.request
        val label = this.stateIndex
        val scope = this.scope
        val snapshot: AnimState
        val holder: BooleanHolder
        if (label != 0) {
            if (label != 1) {
                // Any stateIndex other than 0 or 1 means this instance was resumed without having
                // been started through invoke.
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            holder = resultHolder!!
            snapshot = state!!
            try {
                ResultChecks.throwOnFailure(result)
            } catch (e: CancellationException) {
                // A cancellation delivered on resume still calls endAnimation before it is
                // rethrown, so the value is not left marked as running.
                AnimatedValue.endAnimation(scope)
                throw e
            }
        } else {
            ResultChecks.throwOnFailure(result)
            val outcome: Any?
            try {
                // The converted velocity goes into internalState before the snapshot is taken, so
                // the snapshot starts from this velocity.
                scope.internalState.velocityVector = scope.converter.toVector.invoke(input) as ValueVector
                val target = plan.targetValue
                scope.targetState.setValue(target)
                scope.runningState.setValue(java.lang.Boolean.TRUE)
                val current = scope.internalState
                val value = current.valueState.getValue()
                val velocity = CommonUtils.copyVector(current.velocityVector)
                snapshot = AnimState(
                    current.converter,
                    value,
                    velocity,
                    current.lastFrameTimeNanos,
                    Long.MIN_VALUE,
                    current.running
                )
                holder = BooleanHolder()
                val update = FrameUpdate(scope, snapshot, block, holder, 0)
                // These fields and stateIndex 1 are set before animate is called, because animate
                // may suspend and the resumed call reads them back.
                state = snapshot
                resultHolder = holder
                stateIndex = 1
                outcome = AnimationRunner.animate(snapshot, plan, timeoutMillis, update, this)
            } catch (e: CancellationException) {
                AnimatedValue.endAnimation(scope)
                throw e
            }
            // When animate suspends, the marker is passed up to the caller, and the work continues
            // later in invokeSuspend with stateIndex 1.
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        try {
            // The holder was handed to FrameUpdate, so a true value set during the animation gives
            // BoundReached, while false gives Finished.
            val reason = if (holder.value) EndReason.BoundReached else EndReason.Finished
            AnimatedValue.endAnimation(scope)
            return ResultPair(2, snapshot, reason)
        } catch (e: CancellationException) {
            AnimatedValue.endAnimation(scope)
            throw e
        }
    }
}
