package unnamed

import kotlin.coroutines.Continuation

/** Two floats in one Long: x in the high 32 bits, y in the low 32. */
object PackedOffset {
    /**
     * The y bits are masked so the sign extension of a negative float's bits doesn't spill into
     * x's half.
     */
    fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

    /**
     * After the shift, toInt keeps just the 32 bits that held x.
     */
    fun x(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

    fun y(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())

    fun plus(first: Long, second: Long): Long = pack(x(first) + x(second), y(first) + y(second))

    fun minus(first: Long, second: Long): Long = pack(x(first) - x(second), y(first) - y(second))
}

/** A velocity packed as [PackedOffset] packs an offset. */
class PackedVelocity(val packed: Long) {
    companion object {
        fun plus(first: Long, second: Long): Long = PackedOffset.plus(first, second)

        fun minus(first: Long, second: Long): Long = PackedOffset.minus(first, second)
    }
}

fun interface ScrollTarget {
    /** Scrolls by the packed offset and gives back the part of it that was used. */
    fun scrollBy(source: Int, offset: Long): Long
}

/** What a nested scroll node's owner takes of the scrolls and flings passing through it. */
open class ScrollConnection(val logic: ScrollLogic? = null, var enabled: Boolean = true) {
    /** The part of the available velocity that this connection takes. */
    open fun handleFling(available: Long, consumed: Long): PackedVelocity = PackedVelocity(0L)
}

/** A scroll position between two bounds. */
class ScrollState(var value: Float = 0f, val minValue: Float = 0f, val maxValue: Float = Float.MAX_VALUE) {
    /** Set while something, such as a fling, is moving the state. */
    var busy = false

    fun isBusy(): Boolean = busy

    /** Moves by the delta as far as the bounds let it, and gives back how far it moved. */
    fun consumeDelta(delta: Float): Float {
        val previous = value
        // With value 450, maximum 500 and a delta of 100, the value ends at 500 and this gives 50.
        value = (value + delta).coerceIn(minValue, maxValue)
        return value - previous
    }
}

/** Hands the flings of a scrollable on to the nested scroll nodes: its current node, or the last parent. */
class ScrollDispatcher {
    var scope: Any? = null
    var currentNode: NestedScrollNode? = null
    var lastParentNode: NestedScrollNode? = null
    var scopeProvider: (() -> Any?)? = null

    /**
     * currentNode takes precedence over lastParentNode.
     */
    private val target: NestedScrollNode?
        get() = currentNode ?: lastParentNode

    fun preFling(available: Long, continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) {
        target?.propagatePreFling(available, 0L) ?: PackedVelocity(0L)
    }

    fun postFling(consumed: Long, available: Long, continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) {
        val node = target
        if (node == null) {
            PackedVelocity(0L)
        } else {
            // This node's connection takes its share first. The ancestors are offered only the
            // remainder, and the result is both parts added.
            val own = node.connection.handleFling(available, consumed).packed
            val ancestors = node.propagatePostFling(PackedVelocity.minus(available, own)).packed
            PackedVelocity(PackedVelocity.plus(own, ancestors))
        }
    }
}

/** Maps one axis value to packed offsets for its orientation, reversing the sign when [reversed]. */
class ScrollLogic(
    val scrollState: ScrollState,
    val dispatcher: ScrollDispatcher,
    val horizontal: Boolean = false,
    val reversed: Boolean = false
) : ScrollTarget {
    /** The offsets that drags applied through this logic, summed. */
    var appliedOffset = 0L
        private set

    /**
     * Only the orientation's axis carries the value; the other axis is 0.
     */
    fun toOffset(value: Float): Long = if (horizontal) PackedOffset.pack(value, 0f) else PackedOffset.pack(0f, value)

    fun adjustSign(value: Float): Float = if (reversed) -value else value

    fun adjustDelta(value: Float): Float = adjustSign(value)

    fun toAxisValue(offset: Long): Float = if (horizontal) PackedOffset.x(offset) else PackedOffset.y(offset)

    fun axisValue(offset: Long): Float = toAxisValue(offset)

    fun adjustOffset(offset: Long): Long =
        if (reversed) PackedOffset.pack(-PackedOffset.x(offset), -PackedOffset.y(offset)) else offset

    fun applyOffset(offset: Long) {
        appliedOffset = PackedOffset.plus(appliedOffset, offset)
    }

    /**
     * The cross axis is dropped. The sign is flipped both ways, so the used part points like the
     * offset. Reversed at value 30 with minimum 0, an offset of y 100 moves the state by -30 and
     * gives y 30.
     */
    override fun scrollBy(source: Int, offset: Long): Long =
        toOffset(adjustSign(scrollState.consumeDelta(adjustSign(toAxisValue(offset)))))

    /** Spends the velocity on the scroll state until it is spent or a bound stops it; gives back what is left. */
    fun fling(velocity: Long, continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) {
        val axis = toAxisValue(velocity)
        // busy is cleared in finally, so a throwing consumeDelta still leaves the state idle.
        scrollState.busy = true
        try {
            // This gives what is left: 800 with 500 of room leaves 300.
            PackedVelocity(toOffset(axis - adjustSign(scrollState.consumeDelta(adjustSign(axis)))))
        } finally {
            scrollState.busy = false
        }
    }
}
