/*
 * The suspend lambda runs against a CoroutineScope that create stores in the scope field.
 * stateIndex 0 means not started, 1 means resumed after the initial wait, and 2 means resumed
 * after a wait inside the loop. delayMillis keeps the current delay across each suspension, so the
 * shrinking continues after resumption. The job stops when enabled is false, when the isActive
 * state reads false, or when the scope is no longer active.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Waits 600 ms, then calls the flusher repeatedly, starting at a 200 ms delay that shrinks by 8 ms down to 40 ms.
class PeriodicPollJob(
    val enabled: Boolean,
    val isActive: MutableValueState,
    val flusher: MutableValueState,
    continuation: Continuation<Any?>
) : CoroutineLambda(2, continuation), (Any?, Any?) -> Any? {
    /**
     * This is the delay last used in the loop. It is stored before each suspension and read back
     * on resume to work out the next delay.
     */
    var delayMillis = 0L
    var stateIndex = 0
    var scope: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? {
        val target = value as CoroutineScope
        return (create(completion as Continuation<Any?>, target) as PeriodicPollJob).invokeSuspend(Unit)
    }

    override fun create(continuation: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val job = PeriodicPollJob(enabled, isActive, flusher, continuation)
        job.scope = value
        return job
    }

    override fun invokeSuspend(result: Any?): Any? {
        val target = this.scope as CoroutineScope
        val label = this.stateIndex
        val active = this.isActive
        val suspended = COROUTINE_SUSPENDED
        var current: Long
        if (label != 0) {
            if (label != 1) {
                if (label != 2) {
                    Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                val previous = this.delayMillis
                ResultChecks.throwOnFailure(result)
                // The delay shrinks by 8 ms on each pass, with a floor of 40: 200, 192, and so on,
                // reaching 40 after 20 steps and then staying at 40.
                current = Math.max(40L, previous - 8L)
            } else {
                ResultChecks.throwOnFailure(result)
                current = 200L
            }
        } else {
            ResultChecks.throwOnFailure(result)
            // If the job is disabled or inactive at the start, it returns without waiting and
            // without calling the flusher.
            if (!(active.getValue() as Boolean) || !enabled) {
                return Unit
            }
            this.scope = target
            this.stateIndex = 1
            // If the delay completes without suspending, execution goes straight into the loop
            // with a delay of 200.
            if (CommonUtils.delay(600L, this) === suspended) {
                return suspended
            }
            current = 200L
        }
        while (true) {
            // Both conditions are checked before every flush, so clearing isActive or cancelling
            // the scope stops the job at its next wake-up.
            if (!(active.getValue() as Boolean) || !target.isActive) {
                return Unit
            }
            (flusher.getValue() as () -> Any?).invoke()
            this.scope = target
            this.delayMillis = current
            this.stateIndex = 2
            if (CommonUtils.delay(current, this) === suspended) {
                // On suspension, the loop exits and returns the marker; the next pass continues
                // through stateIndex 2.
                break
            }
            current = Math.max(40L, current - 8L)
        }
        return suspended
    }
}
