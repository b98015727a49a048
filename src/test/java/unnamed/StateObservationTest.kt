/*
 * Tests code driven by snapshot state: a flow built from a block that reads states, a recomposer
 * run that registers in a shared set of running infos, OrderedSet's links, and a ResumeHandler
 * over an empty list. Writes reach observers only after publish advances the global snapshot, so
 * each check publishes first.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StateObservationTest {
    /**
     * Advances the global snapshot so apply observers see the pending writes.
     */
    private fun publish() = SnapshotRegistry.advanceGlobal(SnapshotRegistry.globalState)

    @Test
    fun flowOfAStateEmitsEachNewValue() = runBlocking {
        val first = MutableValueState(1)
        val second = MutableValueState("a")
        // Counted now so the test can check that ending the collection removes the observer it
        // added.
        val observersBefore = SnapshotRegistry.applyObservers.size
        val values = Channel<Any?>(Channel.UNLIMITED)
        // Collects on Dispatchers.Default so the flow keeps running while the test waits on the
        // channel with a timeout.
        val job = launch(Dispatchers.Default) {
            FlowWrapper(29, ResumeHandler({ "${first.getValue()}${second.getValue()}" }, null)).collect { values.send(it) }
        }
        withTimeout(5_000) {
            assertEquals("1a", values.receive())
            first.setValue(2)
            publish()
            assertEquals("2a", values.receive())
            second.setValue("b")
            publish()
            assertEquals("2b", values.receive())
            // A change that reads back the same value emits nothing.
            first.setValue(3)
            first.setValue(2)
            publish()
            first.setValue(4)
            publish()
            // Receiving 4b next shows the unchanged 2a was never emitted.
            assertEquals("4b", values.receive())
        }
        job.cancel()
        job.join()
        assertTrue(values.isEmpty)
        // Ending the collection disposed the observation map and its observer.
        assertEquals(observersBefore, SnapshotRegistry.applyObservers.size)
        val map = ObservationMap()
        map.dispose()
        // A second dispose fails with this message.
        assertEquals("Called dispose on a manager that has been disposed of", runCatching { map.dispose() }.exceptionOrNull()?.message)
    }

    @Test
    fun recomposerRunnerRegistersWhileItsBlockRuns() = runBlocking {
        val composition = CompositionNode()
        val entries = listOf(ScopeEntry(composition), ScopeEntry(composition))
        // The slot table holds the two entries with a plain string between them; the run is
        // expected to invalidate only the entries, in slot order.
        composition.slotTable.slots = listOf(entries[0], "text", entries[1])
        val host = RecomposerHost(listOf(composition))
        val clock = object : FrameClock {}
        val started = CompletableDeferred<FrameClock?>()
        val release = CompletableDeferred<Unit>()
        // Reports the clock it was given, then holds the run open until release completes.
        val block: RunnerBlock = { started.complete(it); release.await() }
        val runner = launch { runJob(this) { ResumeHandler(host, block, clock, it, 4) } }
        assertSame(clock, started.await())
        assertSame(runner, host.runnerJob)
        assertTrue((RecomposerHost.runningInfos.getValue() as OrderedSet).links.containsKey(host.info))
        // While the block runs, the host holds the runner job, its info is in the running set and
        // both entries are invalidated.
        assertEquals(entries, composition.invalidations)
        val state = MutableValueState(0)
        state.setValue(1)
        publish()
        assertTrue(host.snapshotInvalidations.any { state in it })
        // A second run on the same host while the first is active must fail.
        val second = runCatching { runJob(this) { ResumeHandler(host, block, clock, it, 4) } }
        assertEquals("Recomposer already running", second.exceptionOrNull()?.message)

        release.complete(Unit)
        runner.join()
        assertNull(host.runnerJob)
        assertFalse((RecomposerHost.runningInfos.getValue() as OrderedSet).links.containsKey(host.info))
        val published = host.snapshotInvalidations.size
        state.setValue(2)
        publish()
        // After the run ends, writes no longer reach the host.
        assertEquals(published, host.snapshotInvalidations.size)
        // A later run can start; a shut-down or closed recomposer refuses.
        val quick: RunnerBlock = {}
        runJob(this) { ResumeHandler(host, quick, clock, it, 4) }
        // The quick run leaves the host Inactive, so this compareAndSet moves it to ShuttingDown.
        host.stateFlow.compareAndSet(RecomposerPhase.Inactive, RecomposerPhase.ShuttingDown)
        assertEquals("Recomposer shut down", runCatching { runJob(this) { ResumeHandler(host, block, clock, it, 4) } }.exceptionOrNull()?.message)
        host.closeCause = IllegalArgumentException("closed")
        // Once closeCause is set, its message is the one reported.
        assertEquals("closed", runCatching { runJob(this) { ResumeHandler(host, block, clock, it, 4) } }.exceptionOrNull()?.message)
    }

    @Test
    fun orderedSetKeepsInsertionLinksAcrossRemoval() = runBlocking {
        val hosts = List(3) { RecomposerHost() }
        val release = CompletableDeferred<Unit>()
        val waiting: RunnerBlock = { release.await() }
        val runners = hosts.map { host -> launch { runJob(this) { ResumeHandler(host, waiting, null, it, 4) } } }
        // One yield lets all three runners register, in launch order.
        kotlinx.coroutines.yield()
        var set = RecomposerHost.runningInfos.getValue() as OrderedSet
        assertSame(hosts[0].info, set.first)
        assertSame(hosts[2].info, set.last)
        // remove returns a new set; its links join the remaining neighbours around the removed
        // info.
        set = set.remove(hosts[1].info)
        assertSame(hosts[2].info, set.links[hosts[0].info]!!.next)
        assertSame(hosts[0].info, set.links[hosts[2].info]!!.previous)
        release.complete(Unit)
        runners.forEach { it.join() }
        assertTrue((RecomposerHost.runningInfos.getValue() as OrderedSet).isEmpty())
    }

    @Test
    fun bodyThreeGivesBackItsValueForAnEmptyList() = runBlocking {
        // With an empty list the job gives back the argument runJob passed it.
        assertEquals("value", runJob("value") { ResumeHandler(emptyList<Any?>(), ArrayList<Any?>(), it) })
    }
}
