/*
 * Runs one of eight resumable suspend bodies picked by resumeIndex: a text input session, a value
 * collection for a text field, bringing the cursor rectangle into view, a list walk, a recomposer
 * run, a flow of changed state values, gesture detection, or scrolling by drag deltas. Callers
 * build a template instance that holds the captured values. invoke hands the receiver to create,
 * which copies those captures into a fresh instance for the same index and, for most indexes,
 * stores the receiver in one of the slots. invokeSuspend records its step in label and parks live
 * locals in host, listener, state and scope across each suspension, so every resume must reach the
 * same instance.
 */
package unnamed

import android.view.View
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspend block shared by several call sites; [resumeIndex] selects which body runs.
 */
class ResumeHandler : SuspendBlock, (Any?, Any?) -> Any?
{
    /**
     * Step of invokeSuspend, 0 on first entry. Each branch sets it just before a call that may
     * suspend, so the next resume re-enters at the matching step. Branch 5 uses steps 1 to 3,
     * branch 3 uses 1 and 2, and the others use only 1.
     */
    var label: Int = 0
    /**
     * Picks the branch in invoke, create and invokeSuspend. Values 0 to 6 each have their own
     * branch, and any other value takes the drag scrolling branch, which create rebuilds with
     * index 7.
     */
    val resumeIndex: Int
    /**
     * host, listener, state and scope are shared slots. Before a run they hold captures whose type
     * depends on resumeIndex. During a run invokeSuspend overwrites them with locals it needs
     * after a resume, such as an iterator, a read tracker, an observer handle or a value ref.
     */
    var host: Any? = null
    var listener: Any? = null
    var state: Any? = null
    /**
     * The only capture that is never reassigned. Each branch casts it to its own type: an input
     * handler, a value listener, an offset mapper, an item list, a frame clock, a state reader, a
     * gesture config or a value ref.
     */
    val payload: Any?
    var scope: Any? = null

    /**
     * Five-capture form used by indexes 1 and 2, where scope holds a captured value instead of the
     * receiver.
     */
    constructor(scope: Any?, host: Any?, listener: Any?, state: Any?, payload: Any?, completion: Continuation<Any?>?, resumeIndex: Int) : super(2, completion)
    {
        this.resumeIndex = resumeIndex
        this.scope = scope
        this.host = host
        this.listener = listener
        this.state = state
        this.payload = payload
    }

    /**
     * Form used by indexes 0 and 6; create fills scope with the receiver scope afterwards.
     */
    constructor(host: Any?, listener: Function<Any?>?, state: Any?, payload: Any?, completion: Continuation<Any?>?, resumeIndex: Int) : super(2, completion)
    {
        this.resumeIndex = resumeIndex
        this.host = host
        this.listener = listener
        this.state = state
        this.payload = payload
    }

    /**
     * Form used by indexes 4 and 7. host and scope start null; create sets scope, and the body
     * later parks locals in host.
     */
    constructor(listener: Any?, state: Any?, payload: Any?, completion: Continuation<Any?>?, resumeIndex: Int) : super(2, completion)
    {
        this.resumeIndex = resumeIndex
        this.listener = listener
        this.state = state
        this.payload = payload
    }

    /**
     * Fixes the index at 5 with the reader as the only capture. The flow collector arrives later
     * through create into state, and branch 1 passes this form with a null completion as a
     * producer template.
     */
    constructor(reader: StateReader?, completion: Continuation<Any?>?) : super(2, completion)
    {
        this.resumeIndex = 5
        this.payload = reader
    }

    /**
     * Fixes the index at 3, with the source list in state and the output list in payload.
     */
    constructor(list: List<*>?, items: ArrayList<*>?, completion: Continuation<Any?>?) : super(2, completion)
    {
        this.resumeIndex = 3
        this.state = list
        this.payload = items
    }

    /**
     * Casts the receiver to the type each body expects, builds a fresh instance through create and
     * starts it at step 0. Branches 0 and 5 report suspension no matter what invokeSuspend
     * returns; their bodies only come back from step 0 by suspending or by throwing.
     */
    override fun invoke(arg: Any?, completion: Any?): Any?
    {
        val suspended: Any = COROUTINE_SUSPENDED
        val unit = Unit
        when (resumeIndex)
        {
            0 ->
            {
                val taskScope = arg as CoroutineScope?
                (create(completion as Continuation<Any?>, taskScope) as ResumeHandler).invokeSuspend(unit)
                return suspended
            }
            1 ->
            {
                val taskScope = arg as CoroutineScope?
                return (create(completion as Continuation<Any?>, taskScope) as ResumeHandler).invokeSuspend(unit)
            }
            2 ->
            {
                val taskScope = arg as CoroutineScope?
                return (create(completion as Continuation<Any?>, taskScope) as ResumeHandler).invokeSuspend(unit)
            }
            3 -> return (create(completion as Continuation<Any?>, arg) as ResumeHandler).invokeSuspend(unit)
            4 ->
            {
                val taskScope = arg as CoroutineScope?
                return (create(completion as Continuation<Any?>, taskScope) as ResumeHandler).invokeSuspend(unit)
            }
            5 ->
            {
                val sink = arg as FlowCollector<Any?>?
                (create(completion as Continuation<Any?>, sink) as ResumeHandler).invokeSuspend(unit)
                return suspended
            }
            6 ->
            {
                val taskScope = arg as CoroutineScope?
                return (create(completion as Continuation<Any?>, taskScope) as ResumeHandler).invokeSuspend(unit)
            }

            else ->
            {
                val target = arg as ScrollTarget?
                return (create(completion as Continuation<Any?>, target) as ResumeHandler).invokeSuspend(unit)
            }
        }
    }

    /**
     * Copies this template's captures into a new instance bound to completion, so one template can
     * be invoked many times. The receiver goes into scope for indexes 0, 4, 6 and 7, into listener
     * for 3 and into state for 5. Indexes 1 and 2 do not keep it.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>
    {
        val data = payload
        when (resumeIndex)
        {
            0 ->
            {
                val handler = ResumeHandler(host as TextInputHost?, listener as ((Any?) -> Any?)?, state as InputSessionHolder?, data as InputHandler?, completion, 0)
                handler.scope = value
                return handler
            }
            1 -> return ResumeHandler(scope as TextFieldState?, host as ValueSource?, listener as TextFieldConfig?, state as SelectionManager?, data as ValueListener?, completion, 1)
            2 -> return ResumeHandler(scope as ViewRequester?, host as TextValue?, listener as TextFieldState?, state as LayoutResultHolder?, data as OffsetMapper?, completion, 2)
            3 ->
            {
                val handler = ResumeHandler(state as List<*>?, data as ArrayList<*>?, completion)
                handler.listener = value
                return handler
            }
            4 ->
            {
                val handler = ResumeHandler(listener as RecomposerHost?, state as RunnerBlock?, data as FrameClock?, completion, 4)
                handler.scope = value
                return handler
            }
            5 ->
            {
                val handler = ResumeHandler(data as StateReader?, completion)
                handler.state = value
                return handler
            }
            6 ->
            {
                val handler = ResumeHandler(host as PointerScope?, listener as GestureCallback?, state as GestureState?, data as GestureConfig?, completion, 6)
                handler.scope = value
                return handler
            }

            else ->
            {
                // Any unrecognised index is rebuilt as 7, so the copy takes the same else branches
                // as the template.
                val handler = ResumeHandler(listener as DragHandler?, state as ScrollLogic?, data as ValueRef?, completion, 7)
                handler.scope = value
                return handler
            }
        }
    }

    /**
     * Continues the body for resumeIndex from the step in label. result carries the outcome of the
     * call that suspended, and each branch passes it through throwOnFailure before using it.
     * Returns COROUTINE_SUSPENDED while waiting and Unit or a value when done, and rethrows
     * failures after any cleanup the branch owns.
     */
    override fun invokeSuspend(result: Any?): Any?
    {
        when (resumeIndex)
        {
            0 ->
            {
                // The holder publishes the live session while input runs and is cleared on every
                // failure.
                val holder = state as InputSessionHolder
                val inputHost = host as TextInputHost
                val suspended: Any = COROUTINE_SUSPENDED
                val failure: Throwable
                // Step 1 means startInput resumed. A failure result is rethrown. A normal resume
                // is turned into NothingValueException, so this branch never returns a value here
                // and always reaches the cleanup below.
                if (label != 0)
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try
                    {
                        CoreUtils.throwOnFailure(result)
                        throw NothingValueException()
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    val launchScope = scope as CoroutineScope?
                    val view: View = inputHost.view
                    // The tracker and the session are built on the same host view, and the payload
                    // handler is wrapped in an adapter for the session.
                    val tracker = InputTracker(view)
                    val session = InputSession(inputHost.view, InputHandlerAdapter(payload as InputHandler?), tracker)
                    // Only when LaunchFlags.enabled is set, a side task holding the holder and
                    // tracker is launched in the receiver scope before input starts.
                    if (LaunchFlags.enabled)
                        ScopeLauncher.launch(launchScope, null, SuspendTask(holder, tracker, null, 2), 3)
                    // The optional listener sees the session before it is stored in the holder and
                    // before startInput runs.
                    val callback = listener as ((Any?) -> Any?)?
                    callback?.invoke(session)
                    holder.session = session
                    try
                    {
                        // label is set before the call so a later resume takes the step 1 path. An
                        // exception thrown directly by startInput goes to the shared cleanup
                        // instead.
                        label = 1
                        inputHost.startInput(session, this)
                        return suspended
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                // Both failure paths clear the session, so the holder does not keep one once the
                // body has ended.
                holder.session = null
                throw failure
            }
            1 ->
            {
                val fieldState = scope as TextFieldState?
                val suspended: Any = COROUTINE_SUSPENDED
                // failure stays null when collection ends normally, so the cleanup below runs for
                // success and failure alike.
                var failure: Throwable? = null
                if (label != 0)
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try
                    {
                        CoreUtils.throwOnFailure(result)
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    try
                    {
                        val source = host as ValueSource?
                        val reader = SourceReader(source, 2)
                        val producer = ResumeHandler(reader, null)
                        val flow = FlowWrapper(29, producer)
                        val collector = ValueCollector(fieldState, listener as TextFieldConfig?, state as SelectionManager?, payload as ValueListener?, 1)
                        label = 1
                        if (flow.collect(collector, this) === suspended)
                            return suspended
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                // The field state is disposed on every exit except suspension. This includes a
                // collect that finishes without suspending.
                StateCleanup.dispose(fieldState)
                if (failure != null)
                    throw failure
                return Unit
            }
            2 ->
            {
                val unit = Unit
                val suspended: Any = COROUTINE_SUSPENDED
                if (label != 0)
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    val requester = scope as ViewRequester
                    val value = host as TextValue
                    val setup = (listener as TextFieldState).delegate
                    val layout = (state as LayoutResultHolder).result
                    val mapper = payload as OffsetMapper
                    label = 1
                    // offset is the larger end of the selection, mapped into transformed text.
                    // Example with 5 laid-out characters: offset 3 uses the rectangle at 3, offset
                    // 5 falls back to the rectangle at 4, and empty text gives offset 0 and takes
                    // the default box.
                    var offset = mapper.toTransformed(TextRanges.max(value.selection))
                    val rect: BoxRect
                    if (offset < layout.input.text.raw.length)
                    {
                        rect = layout.cursorRect(offset)
                    }
                    else if (offset != 0)
                    {
                        offset--
                        rect = layout.cursorRect(offset)
                    }
                    else
                    {
                        // No text laid out yet: a one pixel wide box as tall as the default text
                        val size = TextSizing.defaultSize(setup.style, setup.density, setup.fontResolver)
                        // The low 32 bits of the packed size are read as an integer and used as
                        // the box height.
                        rect = BoxRect(0.0f, 0.0f, 1.0f, (size and 0xffffffffL).toInt().toFloat())
                    }
                    // label was already set to 1, so the resume after bringIntoView only checks
                    // the result and returns Unit.
                    val outcome = requester.bringIntoView(rect, this)
                    if (outcome === suspended)
                        return suspended
                }
                return unit
            }
            3 ->
            {
                // Walks the captured list, parking the iterator in host, the output list in
                // listener and the current value in scope. Steps 1 and 2 reload them on resume.
                val items: MutableList<Any?>
                val iterator: Iterator<*>
                val current: Any?
                if (label != 0)
                {
                    if (label != 1)
                    {
                        if (label != 2)
                        {
                            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        iterator = host as Iterator<*>
                        items = listener as MutableList<Any?>
                        CoreUtils.throwOnFailure(result)
                        current = result
                    }
                    else
                    {
                        current = scope
                        iterator = host as Iterator<*>
                        items = listener as MutableList<Any?>
                        CoreUtils.throwOnFailure(result)
                        if (result as Boolean)
                        {
                            // A true result on the step 1 resume appends ItemMarker(1, null) to
                            // the output list.
                            items.add(ItemMarker(1, null))
                            listener = items
                            host = iterator
                            scope = null
                            label = 2
                            throw NullPointerException()
                        }
                    }
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    current = listener
                    val source: Iterable<*> = state as List<*>
                    items = payload as ArrayList<Any?>
                    iterator = source.iterator()
                }
                // An exhausted iterator ends the walk with the current value. On first entry that
                // value is the receiver create stored in listener.
                if (!iterator.hasNext())
                    return current
                if (iterator.next() == null)
                {
                    listener = items
                    host = iterator
                    scope = current
                    label = 1
                    throw NullPointerException()
                }
                Failures.unexpected()
                return null
            }
            4 ->
            {
                val suspended: Any = COROUTINE_SUSPENDED
                val job: Job?
                val handle: ObserverHandle
                var failure: Throwable? = null
                if (label == 0)
                {
                    CoreUtils.throwOnFailure(result)
                    // The runner job is the Job of the receiver scope. It is recorded so the
                    // cleanup clears runnerJob only if it still belongs to this run.
                    job = (scope as CoroutineScope).coroutineContext[Job]
                    val recomposer = listener as RecomposerHost
                    // Under the state lock, the run is refused when the recomposer has a close
                    // cause, when its phase compares at or below ShuttingDown, or when another
                    // runner job is set. Only after these checks is this job claimed.
                    synchronized(recomposer.stateLock)
                    {
                        val cause = recomposer.closeCause
                        if (cause != null)
                            throw cause
                        if ((recomposer.stateFlow.getValue() as RecomposerPhase).compareTo(RecomposerPhase.ShuttingDown) <= 0)
                            throw IllegalStateException("Recomposer shut down")
                        if (recomposer.runnerJob != null)
                            throw IllegalStateException("Recomposer already running")
                        recomposer.runnerJob = job
                        if (recomposer.pendingWork() != null)
                            RuntimeChecks.fail("called outside of runRecomposeAndApplyChanges")
                    }
                    // The snapshot state is advanced, then the observer is added to the global
                    // apply observers under the registry lock. The handle lets the cleanup dispose
                    // it later.
                    val observer = ObserverCallback(12, recomposer)
                    SnapshotRegistry.advanceGlobal(SnapshotRegistry.globalState)
                    synchronized(SnapshotRegistry.lock)
                    {
                        SnapshotRegistry.applyObservers = SnapshotRegistry.applyObservers + observer
                    }
                    handle = ObserverHandle(observer)
                    val info = recomposer.info
                    // Appends this recomposer's info to the shared ordered set of running ones
                    var running: AtomicState
                    var current: OrderedSet
                    var updated: OrderedSet
                    // This loop retries until the write succeeds. It rebuilds the set from the
                    // value it read and calls compareAndSet, and it tries again if another thread
                    // changed runningInfos in between. If info is already present, the set is
                    // unchanged and the loop ends without writing.
                    do
                    {
                        running = RecomposerHost.runningInfos
                        current = running.getValue() as OrderedSet
                        val end = Sentinels.END_OF_CHAIN
                        val links = current.links
                        if (links.containsKey(info))
                        {
                            updated = current
                        }
                        else if (current.isEmpty())
                        {
                            // The first entry links to the end sentinel on both sides and becomes
                            // both first and last.
                            val newLinks = links.put(info, Link(end, end))
                            updated = OrderedSet(info, info, newLinks)
                        }
                        else
                        {
                            val last = current.last
                            val lastLink = links.get(last) as Link
                            // The old last entry's next link is pointed at info, and info becomes
                            // the new last, linked back to it. Example: [a] becomes [a, info] with
                            // a linked to info and info linked to end.
                            val newLinks = links.put(last, Link(lastLink.previous, info)).put(info, Link(last, end))
                            updated = OrderedSet(current.first, info, newLinks)
                        }
                    } while (current !== updated && !running.compareAndSet(current, updated))
                    try
                    {
                        // The compositions are read under the lock. Every ScopeEntry slot in their
                        // slot tables is then invalidated outside it.
                        val compositions = synchronized(recomposer.stateLock)
                        {
                            recomposer.compositions()
                        }
                        val size = compositions.size
                        for (index in 0 until size)
                        {
                            for (slot in compositions.get(index).slotTable.slots)
                            {
                                val entry: ScopeEntry? = if (slot is ScopeEntry) slot else null
                                if (entry != null)
                                {
                                    val composition = entry.owner
                                    if (composition != null)
                                        composition.invalidate(entry, null)
                                }
                            }
                        }
                        // The job and the handle are parked in scope and host so the step 1 path
                        // can run the same cleanup after the scoped block finishes or fails.
                        val block = ScopedTask(state as RunnerBlock?, payload as FrameClock?, null, 13)
                        scope = job
                        host = handle
                        label = 1
                        val outcome = Coroutines.runScoped(block, this)
                        if (outcome === suspended)
                            return suspended
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                else
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    handle = host as ObserverHandle
                    job = scope as Job?
                    try
                    {
                        CoreUtils.throwOnFailure(result)
                    }
                    catch (e: Throwable)
                    {
                        failure = e
                    }
                }
                // Runs on both success and failure. It disposes the observer, clears runnerJob
                // only if this run still owns it, unregisters the info and then rethrows any
                // failure.
                handle.dispose()
                val recomposer = listener as RecomposerHost
                synchronized(recomposer.stateLock)
                {
                    if (recomposer.runnerJob === job)
                        recomposer.runnerJob = null
                    if (recomposer.pendingWork() != null)
                        RuntimeChecks.fail("called outside of runRecomposeAndApplyChanges")
                }
                RecomposerInfo.unregister(recomposer.info)
                if (failure != null)
                    throw failure
                return Unit
            }
            5 ->
            {
                val reader = payload as StateReader?
                val suspended: Any = COROUTINE_SUSPENDED
                val step = label
                val tracker: ReadTracker
                val channel: Channel<Any?>
                val sink: FlowCollector<Any?>
                var last: Any? = null
                // On resume, the tracker, channel, sink and last emitted value come back from
                // host, listener, state and scope.
                if (step != 0)
                {
                    if (step != 1 && step != 2 && step != 3)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    last = scope
                    channel = listener as Channel<Any?>
                    tracker = host as ReadTracker
                    sink = state as FlowCollector<Any?>
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    sink = state as FlowCollector<Any?>
                    // First entry creates a tracker with a fresh observation map and a channel
                    // with capacity 1.
                    tracker = ReadTracker(2, false)
                    tracker.manager = ObservationMap()
                    channel = Channel(1)
                }
                // Re-reads the state whenever the channel signals a change and emits values that differ
                try
                {
                    // Step 1 emits the first value read without comparing it. Step 2 waits for a
                    // change signal, and step 3 emits a changed value. Each suspension first saves
                    // the four locals into the slots.
                    if (step == 0)
                    {
                        last = tracker.read(channel, reader)
                        state = sink
                        host = tracker
                        listener = channel
                        scope = last
                        label = 1
                        if (sink.emit(last, this) === suspended)
                            return suspended
                    }
                    else
                    {
                        CoreUtils.throwOnFailure(result)
                    }
                    // Step 2 skips this wait because its resume is itself the result of a receive.
                    // After a step 3 resume, last already holds the emitted value, because scope
                    // was set to it before emitting.
                    if (step != 2)
                    {
                        state = sink
                        host = tracker
                        listener = channel
                        scope = last
                        label = 2
                        if (channel.receive(this) === suspended)
                            return suspended
                    }
                    do
                    {
                        val value = tracker.read(channel, reader)
                        // Only values unequal to the last emitted one are emitted. Example: reads
                        // of 1, 1, 2 emit 1 and then 2.
                        if (value != last)
                        {
                            state = sink
                            host = tracker
                            listener = channel
                            scope = value
                            label = 3
                            if (sink.emit(value, this) === suspended)
                                return suspended
                            last = value
                        }
                        state = sink
                        host = tracker
                        listener = channel
                        scope = last
                        label = 2
                    } while (channel.receive(this) !== suspended)
                    return suspended
                }
                catch (e: Throwable)
                {
                    // Any failure, including cancellation, detaches the channel and disposes the
                    // tracker's manager before rethrowing.
                    val manager = tracker.manager
                    manager?.detach(channel)
                    val current = tracker.manager
                    if (current == null)
                        Preconditions.fail("Called dispose on a manager that has been disposed of")
                    current.dispose()
                    tracker.manager = null
                    throw e
                }
            }
            6 ->
            {
                val suspended: Any = COROUTINE_SUSPENDED
                if (label != 0)
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    val taskScope = scope as CoroutineScope?
                    val pointerScope = host as PointerScope?
                    val gesture = GestureLambda(taskScope, listener as GestureCallback?, state as GestureState?, payload as GestureConfig?, null)
                    label = 1
                    if (InputUtils.detectGestures(pointerScope, gesture, this) === suspended)
                        return suspended
                }
                return Unit
            }

            else ->
            {
                // ref.element holds the current drag delta. Each pass scrolls by it, feeds its
                // position to the x and y trackers, and waits on the delta channel for the next
                // one until a delta is final.
                val logic = state as ScrollLogic
                val ref = payload as ValueRef
                val handler = listener as DragHandler
                val suspended: Any = COROUTINE_SUSPENDED
                var next: Any?
                var target: ValueRef
                val scrollTarget: ScrollTarget
                if (label != 0)
                {
                    if (label != 1)
                    {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    target = host as ValueRef
                    scrollTarget = scope as ScrollTarget
                    CoreUtils.throwOnFailure(result)
                    next = result
                }
                else
                {
                    CoreUtils.throwOnFailure(result)
                    scrollTarget = scope as ScrollTarget
                    // The first delta is applied before any waiting. Its offset is adjusted and
                    // reduced to one axis value, then turned back into an offset for scrollBy, and
                    // the result of scrollBy is adjusted and passed to applyOffset.
                    val delta = logic.axisValue(logic.adjustOffset((ref.element as DragDelta).offset))
                    val handlerLogic = handler.scrollLogic
                    handlerLogic.applyOffset(handlerLogic.adjustOffset(scrollTarget.scrollBy(1, handlerLogic.toOffset(handlerLogic.adjustDelta(delta)))))
                    // A final delta ends the body right after its scroll, without reading the
                    // channel.
                    if ((ref.element as DragDelta).isFinal)
                        return Unit
                    val channel = handler.deltaChannel
                    scope = scrollTarget
                    host = ref
                    label = 1
                    // The receive task runs through runScoped. With label 1 and scrollTarget and
                    // ref saved, the resume continues in the loop with the received delta as
                    // result.
                    next = Coroutines.runScoped(SuspendTask(channel, null, 18), this)
                    if (next === suspended)
                        return suspended
                    target = ref
                }
                while (true)
                {
                    // The received delta replaces the current one.
                    target.element = next
                    val current = ref.element as DragDelta
                    val tracker = handler.tracker
                    val time = current.time
                    val offset = current.offset
                    // The packed offset holds x in the high 32 bits and y in the low 32 bits, as
                    // float bits. Both go to their trackers with the delta's time.
                    tracker.xTracker.addPoint(Float.fromBits((offset shr 32).toInt()), time)
                    tracker.yTracker.addPoint(Float.fromBits((offset and 0xffffffffL).toInt()), time)
                    // Folds in a delta that is already waiting in the channel
                    val pending = DragHandler.pollDelta(handler.deltaChannel)
                    if (pending != null)
                    {
                        val pendingTime = pending.time
                        val pendingOffset = pending.offset
                        tracker.xTracker.addPoint(Float.fromBits((pendingOffset shr 32).toInt()), pendingTime)
                        tracker.yTracker.addPoint(Float.fromBits((pendingOffset and 0xffffffffL).toInt()), pendingTime)
                        // A pending delta is recorded in the trackers and merged into the current
                        // one, so a single scroll covers both.
                        ref.element = (ref.element as DragDelta).merge(pending)
                    }
                    val delta = logic.axisValue(logic.adjustOffset((ref.element as DragDelta).offset))
                    val loopLogic = handler.scrollLogic
                    loopLogic.applyOffset(loopLogic.adjustOffset(scrollTarget.scrollBy(1, loopLogic.toOffset(loopLogic.adjustDelta(delta)))))
                    if ((ref.element as DragDelta).isFinal)
                        return Unit
                    val channel = handler.deltaChannel
                    scope = scrollTarget
                    host = ref
                    label = 1
                    next = Coroutines.runScoped(SuspendTask(channel, null, 18), this)
                    if (next === suspended)
                        // Breaking out returns COROUTINE_SUSPENDED, and the resume re-enters at
                        // step 1 with the next delta.
                        break
                    target = ref
                }
                return suspended
            }
        }
    }
}
