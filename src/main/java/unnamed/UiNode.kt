// LayoutElement and NodeChain are a plain stand-in for the host's layout tree, which is not rebuilt here.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A node in a layout element's chain. [parent] is the node before it, toward the chain's head;
 * [child] the one after it, toward the tail (in a composite node, the next delegate).
 */
abstract class UiNode {
    var isAttached = false
        private set
    /**
     * In a delegate this is its composite, so ancestor search starts from the composite's place in
     * the chain.
     */
    var node: UiNode = this
    var parent: UiNode? = null
    var child: UiNode? = null
    var element: LayoutElement? = null

    /** 0x40000 marks nodes that can be found by key. */
    var kindSet: Int = if (this is KeyedNode) 0x40000 else 0

    /** The kind bits of this node and every node after it in the chain. */
    var aggregateChildKindSet = 0
    private var nodeScope: CoroutineScope? = null

    open fun onInitialize() {}

    open fun onAttach() {}

    /** The node's own scope, active while the node is attached. */
    fun getNodeScope(): CoroutineScope = nodeScope ?: CoroutineScope(Job()).also { nodeScope = it }

    /**
     * isAttached is already true when onInitialize and then onAttach run.
     */
    open fun attach() {
        isAttached = true
        onInitialize()
        onAttach()
    }
}

interface KeyedNode {
    fun getNodeKey(): Any?
}

/** A node that delegates to the nodes linked from [firstDelegate]. */
open class CompositeNode : UiNode() {
    var firstDelegate: UiNode? = null
    private var lastDelegate: UiNode? = null

    fun delegate(delegate: UiNode) {
        // Delegates are never added to an element, so this back link is how traversal finds their
        // chain position.
        delegate.node = this
        val last = lastDelegate
        // Delegates are linked through child, so a delegate's child is the next delegate, not a
        // chain node.
        if (last == null) firstDelegate = delegate else last.child = delegate
        lastDelegate = delegate
        // add() reads kindSet when it computes the aggregates, so only delegates made before the
        // add count toward them.
        kindSet = kindSet or delegate.kindSet
    }

    /**
     * The composite attaches before its delegates, and they attach in delegate order.
     */
    override fun attach() {
        super.attach()
        var delegate = firstDelegate
        while (delegate != null) {
            // Delegates take the composite's element here because add() never sets it for them.
            delegate.element = element
            delegate.attach()
            delegate = delegate.child
        }
    }
}

/** A layout element: its chain of nodes, from head to tail, and its parent element. */
class LayoutElement(private val parentElement: LayoutElement? = null) {
    val chain = NodeChain()
    var isAttached = false
        private set

    fun getParentElement(): LayoutElement? = parentElement

    /** Puts the node at the tail of the chain; in an attached element it is attached at once. */
    fun add(node: UiNode) {
        node.element = this
        // The head is a node with no kind bits, so tail is never null and the first real node is
        // head.child.
        node.parent = chain.tail
        chain.tail.child = node
        chain.tail = node
        // Walks back to the head so every earlier node folds in the new bits. A keyed node added
        // after two plain ones gives each of the three, and the head, 0x40000.
        var current: UiNode? = node
        while (current != null) {
            current.aggregateChildKindSet = current.kindSet or (current.child?.aggregateChildKindSet ?: 0)
            current = current.parent
        }
        // In a detached element the node waits for attach() to reach it.
        if (isAttached) node.attach()
    }

    /** Attaches the element and each node of its chain, head first. */
    fun attach() {
        isAttached = true
        // The head is skipped: it is never attached.
        var current = chain.head.child
        while (current != null) {
            current.attach()
            current = current.child
        }
    }
}

class NodeChain {
    val head: UiNode = object : UiNode() {}
    var tail: UiNode = head
}

object NodeErrors {
    fun fail(message: String): Nothing = Failures.illegalState(message)
}

object NodeUtils {
    /**
     * Fails through NodeErrors when the node has no element.
     */
    fun requireLayoutNode(node: UiNode): LayoutElement = node.element ?: NodeErrors.fail("the node is in no layout element")

    fun popOrNull(stack: GrowableArray?): UiNode? = stack?.removeLastOrNull()
}

class GrowableArray(private var content: Array<UiNode?>) {
    private var size = 0

    fun add(node: UiNode) {
        // Grows by doubling when full: capacity 4 becomes 8.
        if (size == content.size) content = content.copyOf(size * 2)
        content[size++] = node
    }

    /**
     * Clears the freed slot so the array keeps no reference to the popped node.
     */
    fun removeLastOrNull(): UiNode? = if (size == 0) null else content[--size].also { content[size] = null }
}

class ObjectHolder {
    var value: Any? = null
}

object NodeTraversal {
    /**
     * Calls [visitor] with each ancestor of [node] that has its key and exactly its class, the
     * closest first, until the visitor gives false.
     */
    fun traverseAncestors(node: UiNode, visitor: (UiNode) -> Boolean) {
        // A detached node visits nothing.
        if (!node.isAttached) return
        // The node must be a KeyedNode, or this cast throws ClassCastException.
        val key = (node as KeyedNode).getNodeKey()
        // The node itself is never visited, and neither are its sibling delegates.
        var current = node.node.parent
        var element = node.element
        while (element != null) {
            while (current != null) {
                // Each chain is walked from the tail toward its head. The head has no key, so it
                // never matches.
                if (!visit(current, key, node.javaClass, visitor)) return
                current = current.parent
            }
            element = element.getParentElement()
            // After a chain's head, the search goes on at the parent element's tail.
            current = element?.chain?.tail
        }
    }

    private fun visit(candidate: UiNode, key: Any?, type: Class<*>, visitor: (UiNode) -> Boolean): Boolean {
        // Both key and exact class must match: a subclass or another keyed class is passed over.
        if (candidate is KeyedNode && candidate.getNodeKey() == key && candidate.javaClass == type && !visitor(candidate)) {
            return false
        }
        // A composite's delegates are searched after the composite itself, in delegate order.
        var delegate = (candidate as? CompositeNode)?.firstDelegate
        while (delegate != null) {
            if (!visit(delegate, key, type, visitor)) return false
            delegate = delegate.child
        }
        return true
    }
}

/** Keeps the node it visits in the holder and stops the traversal there. */
class HolderUpdater(val index: Int, val holder: ObjectHolder) : (UiNode) -> Boolean {
    override fun invoke(node: UiNode): Boolean {
        holder.value = node
        return false
    }
}

/** Gives the node's nested scrolling coroutine scope. */
class NodeCallback(val index: Int, val node: NestedScrollNode) : () -> Any? {
    override fun invoke(): Any? = node.coroutineScope
}
