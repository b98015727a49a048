// RecomposerHost, CompositionNode and SlotTable are a plain stand-in for the host's recomposer and compositions.
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

enum class RecomposerPhase { ShutDown, ShuttingDown, Inactive, Idle, PendingWork }

/** The block a recomposer runner runs, in its own scope, with the frame clock. */
typealias RunnerBlock = suspend CoroutineScope.(FrameClock?) -> Unit

interface FrameClock

/** A recomposer as the runner (ResumeHandler body 4) sees it. */
class RecomposerHost(private val compositionList: List<CompositionNode> = emptyList()) {
    /**
     * Guards snapshotInvalidations, which ObserverCallback fills from whatever thread publishes.
     */
    val stateLock = Any()
    var closeCause: Throwable? = null
    val stateFlow = AtomicState(RecomposerPhase.Inactive)
    var runnerJob: Job? = null
    val info = RecomposerInfo()

    /** The sets of changed states published to this recomposer while its runner ran. */
    val snapshotInvalidations = ArrayList<Set<*>>()

    fun compositions(): List<CompositionNode> = compositionList

    /** This host keeps no frame loop waiting for work, so there is none to resume. */
    fun pendingWork(): Any? = null

    companion object {
        /** The infos of the recomposers whose runner runs, an [OrderedSet]. */
        @JvmField
        val runningInfos = AtomicState(OrderedSet.EMPTY)
    }
}

class RecomposerInfo {
    companion object {
        fun unregister(info: RecomposerInfo) {
            val running = RecomposerHost.runningInfos
            // This retries when another thread replaced the set between the read and
            // compareAndSet. If the info is absent, remove gives back the same set and the loop
            // ends without writing.
            do {
                val current = running.getValue() as OrderedSet
                val updated = current.remove(info)
            } while (current !== updated && !running.compareAndSet(current, updated))
        }
    }
}

class AtomicState(initial: Any?) {
    private val reference = AtomicReference(initial)

    fun getValue(): Any? = reference.get()

    /**
     * AtomicReference compares by identity, so expected must be the very instance that was read.
     */
    fun compareAndSet(expected: Any?, new: Any?): Boolean = reference.compareAndSet(expected, new)
}

object Sentinels {
    @JvmField
    val END_OF_CHAIN = Any()
}

class Link(val previous: Any?, val next: Any?)

/** A persistent set that keeps insertion order through a map of links to neighbours. */
class OrderedSet(val first: Any?, val last: Any?, val links: PersistentMap<Any?, Link>) {
    fun isEmpty(): Boolean = links.isEmpty()

    fun remove(element: Any?): OrderedSet {
        // An element that is not in the set leaves it unchanged, as the same instance.
        val link = links[element] ?: return this
        val end = Sentinels.END_OF_CHAIN
        var newLinks = links.remove(element)
        // The neighbours are relinked around the removed element. Removing B from A, B, C makes
        // A's next C and C's previous A. Each neighbour named in a link must be in the map.
        if (link.previous !== end) {
            newLinks = newLinks.put(link.previous, Link((newLinks[link.previous] as Link).previous, link.next))
        }
        if (link.next !== end) {
            newLinks = newLinks.put(link.next, Link(link.previous, (newLinks[link.next] as Link).next))
        }
        // Removing the first element makes its next the first, and removing the last makes its
        // previous the last. Removing the only element leaves both ends at END_OF_CHAIN, like
        // EMPTY.
        return OrderedSet(
            if (link.previous === end) link.next else first,
            if (link.next === end) link.previous else last,
            newLinks
        )
    }

    companion object {
        @JvmField
        val EMPTY = OrderedSet(Sentinels.END_OF_CHAIN, Sentinels.END_OF_CHAIN, persistentHashMapOf())
    }
}

class SlotTable {
    var slots: List<Any?> = emptyList()
}

/** A composition: its slot table, and the scope entries invalidated in it. */
class CompositionNode {
    val slotTable = SlotTable()
    val invalidations = ArrayList<ScopeEntry>()

    fun invalidate(entry: ScopeEntry, instance: Any?) {
        invalidations.add(entry)
    }
}

class ScopeEntry(val owner: CompositionNode?)

/** Hands the recomposer's published state changes on to it. */
class ObserverCallback(val index: Int, val host: RecomposerHost) : (Any?) -> Any? {
    override fun invoke(changes: Any?): Any? {
        synchronized(host.stateLock) { host.snapshotInvalidations.add(changes as Set<*>) }
        return Unit
    }
}

/** Runs the runner block with the frame clock in the scope that it is invoked with. */
class ScopedTask(val block: RunnerBlock?, val clock: FrameClock?, completion: Continuation<Any?>?, val index: Int) : (Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, completion: Any?): Any? =
        Coroutines.call(completion as Continuation<Any?>) { block!!.invoke(scope as CoroutineScope, clock) }
}

class ItemMarker(val index: Int, val value: Any?)
