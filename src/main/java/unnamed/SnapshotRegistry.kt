package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A value whose reads can be observed and whose changes are published through [SnapshotRegistry]. */
class MutableValueState(@Volatile private var current: Any?) {
    fun getValue(): Any? {
        // The read is reported to this thread's observer, if there is one, before the value is
        // given.
        SnapshotRegistry.reading(this)
        return current
    }

    fun setValue(value: Any?) {
        // Setting a value equal to the current one records no change.
        if (value != current) {
            current = value
            SnapshotRegistry.written(this)
        }
    }
}

/**
 * The global record of changed states. [advanceGlobal] publishes the changes made since the last
 * call to each of the [applyObservers], functions given the set of changed states.
 */
object SnapshotRegistry {
    @JvmField
    val lock = Any()

    /** The states changed since the last publication. */
    @JvmField
    val globalState: MutableSet<Any?> = HashSet()

    @JvmStatic
    var applyObservers: List<Any?> = emptyList()

    private val readObserver = ThreadLocal<((Any?) -> Unit)?>()

    fun advanceGlobal(changes: MutableSet<Any?>) {
        val published: Set<Any?>
        val observers: List<Any?>
        // The changes are copied and cleared under the lock. Observers are then called outside it,
        // so they can write states or change applyObservers without waiting on it.
        synchronized(lock) {
            published = HashSet(changes)
            changes.clear()
            observers = applyObservers
        }
        // With no changes, no observer is called.
        if (published.isNotEmpty()) {
            for (observer in observers) (observer as (Any?) -> Any?).invoke(published)
        }
    }

    fun <T> observeReads(observer: (Any?) -> Unit, block: () -> T): T {
        val previous = readObserver.get()
        readObserver.set(observer)
        try {
            return block()
        } finally {
            // The previous observer is restored, so nested calls stack: an inner block's reads go
            // only to the inner observer.
            readObserver.set(previous)
        }
    }

    fun reading(state: Any?) {
        readObserver.get()?.invoke(state)
    }

    fun written(state: Any?) {
        // Writes may come from any thread, so adding to globalState is locked.
        synchronized(lock) { globalState.add(state) }
    }
}

/** Removes its observer from [SnapshotRegistry.applyObservers]. */
class ObserverHandle(val observer: Any?) {
    fun dispose() {
        synchronized(SnapshotRegistry.lock) {
            // Observers are removed by identity into a new list. A publication already holding the
            // old list still calls the removed observer once.
            SnapshotRegistry.applyObservers = SnapshotRegistry.applyObservers.filter { it !== observer }
        }
    }
}

interface ObservationManager {
    fun detach(channel: Any?)

    fun dispose()
}

/** Maps the states read to the channels that a change to them signals. */
class ObservationMap : ObservationManager {
    private val observed = HashMap<Any?, MutableSet<Channel<Any?>>>()
    private var disposed = false
    private val observer: (Any?) -> Any? = { changes ->
        val signalled = synchronized(observed) { (changes as Set<*>).flatMap { observed[it].orEmpty() }.toSet() }
        signalled.forEach { it.trySend(Unit) }
    }

    init {
        synchronized(SnapshotRegistry.lock) {
            // Registered on construction, and removed only by dispose.
            SnapshotRegistry.applyObservers = SnapshotRegistry.applyObservers + observer
        }
    }

    fun record(state: Any?, channel: Channel<Any?>) {
        synchronized(observed) { observed.getOrPut(state) { HashSet() }.add(channel) }
    }

    override fun detach(channel: Any?) {
        synchronized(observed) { observed.values.forEach { it.remove(channel) } }
    }

    override fun dispose() {
        // A second dispose throws IllegalStateException.
        if (disposed) Preconditions.fail("Called dispose on a manager that has been disposed of")
        disposed = true
        ObserverHandle(observer).dispose()
    }
}

typealias StateReader = () -> Any?

/** Runs a reader while recording the states it reads in [manager], each to signal the channel. */
class ReadTracker(val index: Int, val flag: Boolean) {
    var manager: ObservationManager? = null

    fun read(channel: Channel<Any?>, reader: StateReader?): Any? {
        val map = manager as ObservationMap
        // The channel is detached first, so states read last time but not this time stop
        // signalling it. manager must be an ObservationMap.
        map.detach(channel)
        return SnapshotRegistry.observeReads({ map.record(it, channel) }) { reader!!.invoke() }
    }
}

fun FlowCollector<Any?>.emit(value: Any?, continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) { emit(value) }

/** A flow whose collection runs [producer], a suspend block given the collector. */
class FlowWrapper(val index: Int, val producer: (Any?, Any?) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        Coroutines.invoke(producer, collector)
    }
}

fun Flow<Any?>.collect(collector: FlowCollector<Any?>, continuation: Continuation<Any?>): Any? =
    Coroutines.call(continuation) { collect(collector) }
