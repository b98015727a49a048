package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

class ValueVector(val values: FloatArray)

/** Converts an animated value to and from a [ValueVector]. */
class VectorConverter(val toVector: (Any?) -> Any?, val fromVector: (Any?) -> Any?)

/** The state of a running animation: its value, velocity and last frame time. */
class AnimState(
    val converter: VectorConverter,
    value: Any?,
    var velocityVector: ValueVector,
    var lastFrameTimeNanos: Long,
    var finishedTimeNanos: Long,
    var running: Boolean
) {
    val valueState = MutableValueState(value)
}

/** Where an animation goes, and how long it takes to get there. */
class AnimationPlan(val targetValue: Any?, val durationMillis: Long)

class BooleanHolder {
    var value = false
}

enum class EndReason { BoundReached, Finished }

class ResultPair(val index: Int, val endState: AnimState, val endReason: EndReason)

/** A value that animates, kept between [lowerBound] and [upperBound] (per vector component). */
class AnimatedValue(
    initialValue: Any?,
    val converter: VectorConverter,
    val lowerBound: ValueVector? = null,
    val upperBound: ValueVector? = null
) {
    /**
     * No frame has run yet, which the Long.MIN_VALUE times mark. The velocity starts as zeros, one
     * per component of the initial value's vector.
     */
    val internalState = AnimState(converter, initialValue, zeroVector(initialValue), Long.MIN_VALUE, Long.MIN_VALUE, false)
    val targetState = MutableValueState(initialValue)
    val runningState = MutableValueState(false)

    fun zeroVector(value: Any?) = ValueVector(FloatArray((converter.toVector(value) as ValueVector).values.size))

    /**
     * A component with no bound (null lowerBound or upperBound) is limited only by infinity. A
     * bound vector needs at least as many components as the vector it clamps.
     */
    fun clamp(vector: ValueVector): ValueVector {
        val values = FloatArray(vector.values.size) {
            vector.values[it].coerceIn(lowerBound?.values?.get(it) ?: Float.NEGATIVE_INFINITY, upperBound?.values?.get(it) ?: Float.POSITIVE_INFINITY)
        }
        // This gives back the same instance when nothing moved. FrameUpdate uses that identity to
        // tell that a bound was hit.
        return if (values.contentEquals(vector.values)) vector else ValueVector(values)
    }

    companion object {
        fun endAnimation(value: AnimatedValue) {
            val state = value.internalState
            // This resets to a zero velocity of the same size and marks that no frame has run, as
            // the constructor does.
            state.velocityVector = ValueVector(FloatArray(state.velocityVector.values.size))
            state.lastFrameTimeNanos = Long.MIN_VALUE
            state.running = false
            value.runningState.setValue(false)
        }
    }
}

object AnimationRunner {
    const val FRAME_MILLIS = 16L

    /**
     * Steps the state frame by frame, a linear way from its value to the plan's target, until the
     * plan's duration or [timeoutMillis] has passed or the update stops the state's run.
     */
    fun animate(state: AnimState, plan: AnimationPlan, timeoutMillis: Long, update: FrameUpdate, continuation: Continuation<Any?>): Any? =
        Coroutines.call(continuation) {
            val converter = state.converter
            val start = (converter.toVector(state.valueState.getValue()) as ValueVector).values
            val target = (converter.toVector(plan.targetValue) as ValueVector).values
            // A duration of zero or less counts as 1 ms, so the divisions below never divide by
            // zero.
            val duration = plan.durationMillis.coerceAtLeast(1L)
            var elapsed = 0L
            state.running = true
            while (state.running) {
                delay(FRAME_MILLIS)
                elapsed += FRAME_MILLIS
                // Progress stops at the duration, so the last frame lands exactly on the target.
                // With a duration of 40 ms, frames come at 16, 32 and 48, and 48 counts as 40.
                val progress = elapsed.coerceAtMost(duration).toFloat()
                state.valueState.setValue(converter.fromVector(ValueVector(FloatArray(start.size) { start[it] + (target[it] - start[it]) * progress / duration })))
                // This is units per second. Going from 0 to 100 over 200 ms gives 500, and it
                // drops to 0 once the duration is reached.
                state.velocityVector = ValueVector(FloatArray(start.size) { if (elapsed < duration) (target[it] - start[it]) * 1000f / duration else 0f })
                // This is time since this animation started, not a clock reading.
                state.lastFrameTimeNanos = elapsed * 1_000_000L
                // The update runs before the stop check, so it can end the run (FrameUpdate does
                // this at a bound) and this frame is the last.
                update.invoke()
                // Time moves in 16 ms steps, so the run can end up to one frame after
                // timeoutMillis.
                if (elapsed >= duration || elapsed >= timeoutMillis) state.running = false
            }
            state.finishedTimeNanos = state.lastFrameTimeNanos
            Unit
        }
}

/** Copies each frame into the animated value, clamping it at a bound, and calls the block with the value. */
class FrameUpdate(val value: AnimatedValue, val snapshot: AnimState, val block: (Any?) -> Any?, val holder: BooleanHolder, val index: Int) : () -> Any? {
    override fun invoke(): Any? {
        val state = value.internalState
        val vector = value.converter.toVector(snapshot.valueState.getValue()) as ValueVector
        val clamped = value.clamp(vector)
        state.valueState.setValue(value.converter.fromVector(clamped))
        state.velocityVector = snapshot.velocityVector
        state.lastFrameTimeNanos = snapshot.lastFrameTimeNanos
        // When a bound was hit, the clamped value is written back into the running state so both
        // agree. The holder records that a bound ended the run.
        if (clamped !== vector) {
            snapshot.valueState.setValue(state.valueState.getValue())
            holder.value = true
            snapshot.running = false
        }
        return block.invoke(value)
    }
}
