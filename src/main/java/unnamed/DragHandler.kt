// PointerScope is a plain stand-in for the host's pointer input: one input area's gestures.
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** The pointer input of one input area: its gestures arrive in [gestures] until that is closed. */
class PointerScope {
    /**
     * The channel is unlimited, so sending a gesture never suspends the sender.
     */
    val gestures = Channel<Any?>(Channel.UNLIMITED)
}

open class GestureState

open class GestureConfig

/** Told of each gesture, with the gesture state and config. */
typealias GestureCallback = (Any?, GestureState?, GestureConfig?) -> Any?

/** Tells the callback of a gesture, with the state and config that it carries. */
class GestureLambda(
    val scope: CoroutineScope?,
    val callback: GestureCallback?,
    val state: GestureState?,
    val config: GestureConfig?,
    completion: Continuation<Any?>?
) : (Any?) -> Any? {
    // With no callback, a gesture does nothing and gives null.
    override fun invoke(gesture: Any?): Any? = callback?.invoke(gesture, state, config)
}

class ValueRef(var element: Any?)

/** A drag's move by a packed offset at a time; a final one ends the drag. */
class DragDelta(val offset: Long, val time: Long, val isFinal: Boolean) {
    /**
     * Offsets add up, the later delta's time is kept, and the merged delta is final if either one
     * is.
     */
    fun merge(other: DragDelta): DragDelta = DragDelta(PackedOffset.plus(offset, other.offset), other.time, isFinal || other.isFinal)
}

/** The points of one axis that a drag moved through, each with its time. */
class AxisTracker {
    val points = ArrayList<Pair<Long, Float>>()

    fun addPoint(value: Float, time: Long) {
        points.add(time to value)
    }
}

class VelocityTracker {
    val xTracker = AxisTracker()
    val yTracker = AxisTracker()
}

/** A drag's deltas, the scroll logic they move and the trackers of its points. */
class DragHandler(val scrollLogic: ScrollLogic) {
    /**
     * The channel is unlimited, so queuing a delta never suspends.
     */
    val deltaChannel = Channel<DragDelta>(Channel.UNLIMITED)
    val tracker = VelocityTracker()

    companion object {
        // This never suspends: it gives null when the channel is empty or closed.
        fun pollDelta(channel: Channel<DragDelta>): DragDelta? = channel.tryReceive().getOrNull()
    }
}
