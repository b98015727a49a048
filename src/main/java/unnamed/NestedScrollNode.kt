/*
 * Links nested-scroll handling to the nearest ancestor node of the same kind. findNearestParent
 * searches up the node tree and across parent layout elements for a node with an equal key and
 * exactly this class. Each propagate method first computes this node's own share, then recurses
 * into that parent with adjusted amounts, and adds the parent's result to its own. onInitialize
 * registers this node with delegatingState. onAttach records the ancestor found by NodeTraversal
 * in both parentNode and delegatingState. coroutineScope takes an active parent scope if there is
 * one, and otherwise the scope stored in delegatingState.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class NestedScrollNode(
    val connection: ScrollConnection,
    val delegatingState: ScrollDispatcher
) : UiNode(), KeyedNode {
    @JvmField
    val nodeKey: String = "androidx.compose.ui.input.nestedscroll.NestedScrollNode"

    /**
     * Set in onAttach. propagatePreFling falls back to it when this node is detached.
     */
    var parentNode: NestedScrollNode? = null

    val coroutineScope: CoroutineScope?
        get() {
            val nearestParent = findNearestParent()
            val parentScope = nearestParent?.coroutineScope
            // A parent scope that exists but is no longer active is skipped, and the dispatcher's
            // scope is used instead.
            if (parentScope != null && parentScope.isActive) {
                return parentScope
            }
            val scope = delegatingState.scope as CoroutineScope?
            if (scope != null) return scope
            // This point is reached only when there is no active parent scope and delegatingState
            // holds no scope.
            Failures.illegalState("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")
            return null
        }

    // Walks up the node tree for the closest node with the same key and exactly this class.
    fun findNearestParent(): NestedScrollNode? {
        // A detached node reports no parent, which is also where the recursion in the propagate
        // methods stops.
        if (!isAttached) {
            return null
        }
        if (!node.isAttached) {
            NodeErrors.fail("visitAncestors called on an unattached node")
        }
        // The search starts from node.parent, so this node itself is never returned.
        var current: UiNode? = node.parent
        var layout: LayoutElement? = NodeUtils.requireLayoutNode(this)
        while (layout != null) {
            // 0x40000 marks nodes that can be found by key
            if ((layout.chain.head.aggregateChildKindSet and 0x40000) != 0) {
                while (current != null) {
                    if ((current.kindSet and 0x40000) != 0) {
                        var candidate: UiNode? = current
                        var stack: GrowableArray? = null
                        // This is a depth-first walk through delegates. The stack holds branches
                        // still to visit, and the walk ends when the stack is empty.
                        while (candidate != null) {
                            if (candidate is KeyedNode) {
                                if (nodeKey == candidate.getNodeKey()) {
                                    // The class check requires an exact match, so a subclass
                                    // carrying the same key is passed over.
                                    if (NestedScrollNode::class.java == candidate.javaClass) {
                                        return candidate as NestedScrollNode
                                    }
                                }
                            }
                            // If one delegate has the bit, it becomes the next candidate without
                            // using the stack. If more do, all of them go on the stack. For
                            // example, with delegates A (bit), B (none), C (bit), A is taken
                            // first; at C the count is 2, so A and then C are pushed and the
                            // candidate becomes null.
                            if ((candidate.kindSet and 0x40000) != 0 && candidate is CompositeNode) {
                                var delegate = candidate.firstDelegate
                                var matches = 0
                                while (delegate != null) {
                                    if ((delegate.kindSet and 0x40000) != 0) {
                                        if (++matches == 1) {
                                            candidate = delegate
                                        } else {
                                            if (stack == null) {
                                                // The stack is created only when a node has two or
                                                // more matching delegates, with room for 16 entries.
                                                stack = GrowableArray(arrayOfNulls<UiNode>(16))
                                            }
                                            if (candidate != null) {
                                                stack.add(candidate)
                                                candidate = null
                                            }
                                            stack.add(delegate)
                                        }
                                    }
                                    delegate = delegate.child
                                }
                                if (matches == 1) {
                                    continue
                                }
                            }
                            candidate = NodeUtils.popOrNull(stack)
                        }
                    }
                    current = current.parent
                }
            }
            // Moves to the parent layout element and resumes at the tail of its chain. With no
            // parent element, current becomes null and the outer loop ends.
            layout = layout.getParentElement()
            if (layout != null) {
                val chain = layout.chain
                if (chain != null) {
                    current = chain.tail
                    continue
                }
            }
            current = null
        }
        return null
    }

    override fun onAttach() {
        val holder = ObjectHolder()
        // HolderUpdater writes the found ancestor into holder during the traversal, and the parent
        // is then read back from it.
        NodeTraversal.traverseAncestors(this, HolderUpdater(2, holder))
        val parent = holder.value as NestedScrollNode?
        parentNode = parent
        delegatingState.lastParentNode = parent
        // currentNode is cleared only if it still points at this node, so a node registered later
        // is not cleared.
        if (delegatingState.currentNode === this) {
            delegatingState.currentNode = null
        }
    }

    /**
     * This node's handleFling result is added to available and taken from consumed before the
     * parent is asked. Both results are summed. A detached node still recurses through the
     * parentNode saved in onAttach.
     */
    suspend fun propagatePreFling(available: Long, consumed: Long): PackedVelocity {
        val selfResult = connection.handleFling(available, consumed).packed
        val parent = if (isAttached) findNearestParent() else parentNode
        val parentResult =
            parent?.propagatePreFling(
                PackedVelocity.plus(available, selfResult),
                PackedVelocity.minus(consumed, selfResult)
            )?.packed
                ?: 0L
        return PackedVelocity(PackedVelocity.plus(selfResult, parentResult))
    }

    fun propagateScroll(source: Int, available: Long, consumed: Long): Long {
        val scroll = connection
        // The scroll logic takes a delta only when the connection is enabled and the scroll state
        // is not busy; otherwise this node's share is 0. The consumed value is turned into an axis
        // value, sign-adjusted, consumed, sign-adjusted back and turned back into an offset.
        val delegateResult = if (scroll.enabled) {
            val delegate = scroll.logic as ScrollLogic
            if (!delegate.scrollState.isBusy()) delegate.toOffset(
                delegate.adjustSign(
                    delegate.scrollState.consumeDelta(
                        delegate.adjustSign(
                            delegate.toAxisValue(
                                consumed
                            )
                        )
                    )
                )
            )
            else 0L
        } else 0L
        // Unlike pre-fling, there is no fallback to parentNode here: when detached, the chain
        // stops at this node.
        val ancestor = if (isAttached) findNearestParent() else null
        val ancestorResult =
            ancestor?.propagateScroll(
                source,
                PackedOffset.plus(available, delegateResult),
                PackedOffset.minus(consumed, delegateResult)
            )
                ?: 0L
        return PackedOffset.plus(delegateResult, ancestorResult)
    }

    suspend fun propagatePostFling(available: Long): PackedVelocity {
        val ancestor = if (isAttached) findNearestParent() else null
        // This node adds nothing after the fling, so the total equals the ancestor's answer, or 0
        // with no ancestor.
        val ancestorResult = ancestor?.propagatePostFling(available)?.packed ?: 0L
        val selfResult = PackedVelocity(0L)
        return PackedVelocity(PackedVelocity.plus(ancestorResult, selfResult.packed))
    }

    fun propagateScrollDelta(source: Int, available: Long): Long {
        val ancestor = if (isAttached) findNearestParent() else null
        // Only ancestors contribute; this node's own share is always 0.
        val ancestorResult = ancestor?.propagateScrollDelta(source, available) ?: 0L
        return PackedOffset.plus(ancestorResult, 0L)
    }

    override fun getNodeKey() = nodeKey

    /**
     * Rebinds delegatingState to this node and clears its parent links, which onAttach fills in
     * again.
     */
    override fun onInitialize() {
        delegatingState.run {
            currentNode = this@NestedScrollNode
            lastParentNode = null
            parentNode = null
            scopeProvider = NodeCallback(10, this@NestedScrollNode)
            scope = this@NestedScrollNode.getNodeScope()
        }
    }
}
