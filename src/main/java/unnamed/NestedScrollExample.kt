package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking

/**
 * The library's example: a scrollable node under a parent node that takes a fifth of a fling
 * before the scrollable flings and a third of what is left after it. A vertical fling of 1000
 * with 500 of room prints 800 consumed.
 */
fun main() {
    val root = LayoutElement()
    val child = LayoutElement(root)
    val parent = NestedScrollNode(object : ScrollConnection() {
        override fun handleFling(available: Long, consumed: Long): PackedVelocity {
            // With nothing consumed yet, this is the pre-fling and takes a fifth: 1000 / 5 = 200.
            // Afterwards it takes a third of what is left: the scrollable uses 500 of 800, and 300
            // / 3 = 100. In total, 200 + 500 + 100 = 800.
            val share = if (consumed == 0L) 5f else 3f
            return PackedVelocity(PackedOffset.pack(PackedOffset.x(available) / share, PackedOffset.y(available) / share))
        }
    }, ScrollDispatcher())
    val dispatcher = ScrollDispatcher()
    // The scroll state starts at 0 with a maximum of 500, which gives the 500 of room.
    val logic = ScrollLogic(ScrollState(0f, 0f, 500f), dispatcher)
    root.add(parent)
    child.add(NestedScrollNode(ScrollConnection(logic), dispatcher))
    root.attach()
    child.attach()
    val consumed = runBlocking {
        suspendCoroutineUninterceptedOrReturn { c -> SmoothingJob(logic, c).invoke(PackedVelocity(PackedOffset.pack(0f, 1000f)), c) }
    } as PackedVelocity
    println("fling of 1000: ${PackedOffset.y(consumed.packed)} consumed, scrolled to ${logic.scrollState.value}")
}
