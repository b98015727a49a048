/*
 * Tests the layout node chain and the nested-scroll nodes built on it: attachment and lifecycle
 * order, kind-bit aggregation toward the head, ancestor lookup by key and exact class across
 * elements and delegates, dispatcher registration and scope choice, scroll and fling propagation
 * through parents, ScrollLogic's axis mapping, and a SmoothingJob fling. Taking records every
 * handleFling call and answers with a fixed vertical share, so each test can see what a parent was
 * offered.
 */
package unnamed

import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NestedScrollTest {
    /**
     * y reads the vertical part of a packed offset; vertical packs a purely vertical one with x at
     * 0.
     */
    private fun y(packed: Long) = PackedOffset.y(packed)
    private fun vertical(y: Float) = PackedOffset.pack(0f, y)

    /** Takes [before] of each pre-fling and [after] of each post-fling. */
    private class Taking(val before: Float, val after: Float = 0f, logic: ScrollLogic? = null) : ScrollConnection(logic) {
        val calls = ArrayList<Pair<Long, Long>>()
        override fun handleFling(available: Long, consumed: Long): PackedVelocity {
            calls.add(available to consumed)
            // A call with consumed 0 is treated as a pre-fling and answers before; any other as a
            // post-fling and answers after.
            return PackedVelocity(PackedOffset.pack(0f, if (consumed == 0L) before else after))
        }
    }

    private class SameKeyNode : UiNode(), KeyedNode {
        /**
         * Shares its key with the nested-scroll nodes, but traverseAncestors also requires the
         * exact class, so these nodes are always passed over.
         */
        override fun getNodeKey() = "androidx.compose.ui.input.nestedscroll.NestedScrollNode"
    }

    private class Recording : UiNode() {
        val events = ArrayList<String>()
        override fun onInitialize() { events.add("initialize") }
        override fun onAttach() { events.add("attach") }
    }

    @Test
    fun nodesAttachWithTheirChainAndRunTheirLifecycle() {
        val element = LayoutElement()
        val early = Recording()
        element.add(early)
        // add attaches a node at once only when its element is already attached.
        assertFalse(early.isAttached)
        // add ORs each node's kindSet with the aggregate of the node after it, walking from the
        // new tail back to the head; a Recording node has kindSet 0, so the head still lacks
        // 0x40000.
        assertEquals(0, element.chain.head.aggregateChildKindSet and 0x40000)
        element.attach()
        val late = Recording()
        element.add(late)
        element.add(NestedScrollNode(ScrollConnection(), ScrollDispatcher()))
        assertTrue(early.isAttached && late.isAttached)
        assertEquals(listOf("initialize", "attach"), early.events)
        assertEquals(listOf("initialize", "attach"), late.events)
        // Adding the NestedScrollNode re-walks the chain, so its 0x40000 bit now reaches the
        // head's aggregate.
        assertEquals(0x40000, element.chain.head.aggregateChildKindSet and 0x40000)
    }

    @Test
    fun findsTheNearestParentOfExactlyItsClass() {
        val root = LayoutElement()
        val middle = LayoutElement(root)
        val leaf = LayoutElement(middle)
        val top = NestedScrollNode(ScrollConnection(), ScrollDispatcher())
        val delegating = CompositeNode()
        val delegated = NestedScrollNode(ScrollConnection(), ScrollDispatcher())
        delegating.delegate(SameKeyNode())
        // delegate links the two through child and sets their node to delegating;
        // CompositeNode.attach later gives them its element, without which traverseAncestors would
        // stop at once.
        delegating.delegate(delegated)
        root.add(top)
        root.add(SameKeyNode())
        middle.add(delegating)
        val first = NestedScrollNode(ScrollConnection(), ScrollDispatcher())
        val second = NestedScrollNode(ScrollConnection(), ScrollDispatcher())
        leaf.add(first)
        leaf.add(SameKeyNode())
        leaf.add(second)
        // Nothing is attached yet, and traverseAncestors returns at once for a detached node.
        assertNull(second.findNearestParent())
        for (element in listOf(root, middle, leaf)) element.attach()

        // Walking from second: SameKeyNode is skipped for its class, then first matches.
        assertSame(first, second.findNearestParent())
        // first's chain holds only the plain head above it, so the walk moves to middle's tail,
        // delegating, and visit descends its delegates: SameKeyNode is skipped, delegated matches.
        assertSame(delegated, first.findNearestParent())
        // delegated's node is delegating, so the walk starts above delegating rather than at its
        // sibling delegate, then crosses to root, where the SameKeyNode tail is skipped and top
        // matches.
        assertSame(top, delegated.findNearestParent())
        assertNull(top.findNearestParent())
        val holder = ObjectHolder()
        // HolderUpdater keeps the first match and returns false, ending the walk at the same node
        // findNearestParent gives.
        NodeTraversal.traverseAncestors(first, HolderUpdater(2, holder))
        assertSame(delegated, holder.value)
        assertSame(delegated, first.parentNode)
    }

    @Test
    fun registersWithItsDispatcherAndPicksAnActiveScope() {
        val root = LayoutElement()
        root.attach()
        val parentDispatcher = ScrollDispatcher()
        val parent = NestedScrollNode(ScrollConnection(), parentDispatcher)
        root.add(parent)
        assertNull(parentDispatcher.currentNode)
        // root is attached before the add, so the node attaches on add and its dispatcher's scope
        // is its own node scope.
        assertSame(parent.getNodeScope(), parentDispatcher.scope)

        val dispatcher = ScrollDispatcher()
        val node = NestedScrollNode(ScrollConnection(), dispatcher)
        root.add(node)
        assertNull(dispatcher.currentNode)
        assertSame(parent, dispatcher.lastParentNode)
        assertSame(parent, node.parentNode)
        assertSame(parent.getNodeScope(), node.coroutineScope)
        // The child node resolves its coroutine scope to the parent's node scope, both directly
        // and through its dispatcher's scopeProvider.
        assertSame(parent.getNodeScope(), dispatcher.scopeProvider!!.invoke())

        parent.getNodeScope().cancel()
        // Once the parent's scope is cancelled, the node falls back to its own node scope, which
        // getNodeScope creates on first use.
        assertSame(node.getNodeScope(), node.coroutineScope)
        dispatcher.scope = null
        assertEquals(
            "in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.",
            runCatching { node.coroutineScope }.exceptionOrNull()?.message
        )
    }

    @Test
    fun propagatesScrollsAndFlingsUpTheChain() = runBlocking {
        val element = LayoutElement()
        element.attach()
        val states = List(3) { ScrollState(0f, -100f, 100f) }
        // Node i's connection takes 10 × (i + 1) of every pre- and post-fling: 10, 20 and 30.
        val connections = states.mapIndexed { index, state -> Taking(10f * (index + 1), 10f * (index + 1), ScrollLogic(state, ScrollDispatcher())) }
        val nodes = connections.map { NestedScrollNode(it, ScrollDispatcher()) }
        // Added in order, so nodes[2] is the tail and nodes[1], nodes[0] are its parents.
        nodes.forEach(element::add)
        // Pre-fling: each node's share, 30 + 20 + 10; the parents are asked with available + share.
        assertEquals(60f, y(nodes[2].propagatePreFling(vertical(100f), 0L).packed))
        assertEquals(vertical(130f), connections[1].calls.single().first)
        // Scroll: each enabled, idle state consumes `consumed`, minus what the nodes below took.
        connections[1].enabled = false
        states[0].busy = true
        // The middle connection is disabled and the first state is busy, so only the tail's state
        // moves, by all 40.
        assertEquals(40f, y(nodes[2].propagateScroll(1, vertical(0f), vertical(40f))))
        assertEquals(40f, states[2].value)
        assertEquals(listOf(0f, 0f), listOf(states[0].value, states[1].value))
        // Post-fling and scroll delta: a node adds nothing of its own.
        assertEquals(0L, nodes[2].propagatePostFling(vertical(50f)).packed)
        assertEquals(0f, y(nodes[2].propagateScrollDelta(1, vertical(50f))))
    }

    @Test
    fun scrollLogicMapsItsAxisAndReversesSign() {
        // A horizontal, reversed logic reads and writes the x axis and flips signs.
        val logic = ScrollLogic(ScrollState(), ScrollDispatcher(), horizontal = true, reversed = true)
        assertEquals(PackedOffset.pack(3f, 0f), logic.toOffset(3f))
        assertEquals(3f, logic.toAxisValue(PackedOffset.pack(3f, 7f)))
        assertEquals(-3f, logic.adjustSign(3f))
        assertEquals(PackedOffset.pack(-1f, 2f), logic.adjustOffset(PackedOffset.pack(1f, -2f)))
        // plus adds component-wise: (1 + 3, 1 − 2) = (4, −1).
        assertEquals(PackedOffset.pack(4f, -1f), PackedVelocity.plus(PackedOffset.pack(1f, 1f), PackedOffset.pack(3f, -2f)))
    }

    @Test
    fun smoothingJobFlingsThroughTheNodes() = runBlocking {
        val root = LayoutElement()
        val child = LayoutElement(root)
        val parent = Taking(200f, 100f)
        root.add(NestedScrollNode(parent, ScrollDispatcher()))
        val dispatcher = ScrollDispatcher()
        // The child's state runs from 0 to 500, so it can scroll at most 500.
        val logic = ScrollLogic(ScrollState(0f, 0f, 500f), dispatcher)
        child.add(NestedScrollNode(ScrollConnection(logic), dispatcher))
        root.attach()
        child.attach()
        // runJob hands the starting velocity of 1000 to the job as its argument; the parent's
        // pre-fling share of 200 leaves 800.
        val consumed = runJob(PackedVelocity(vertical(1000f))) { SmoothingJob(logic, it) } as PackedVelocity
        assertEquals(800f, y(consumed.packed))
        assertEquals(500f, logic.scrollState.value)
        // After the fling 300 of 800 was left: 500 used.
        assertEquals(vertical(300f) to vertical(500f), parent.calls.last())
    }
}
