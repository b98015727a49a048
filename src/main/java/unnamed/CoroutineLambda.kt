package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A suspend block written as a state machine. It is itself the continuation that it hands to the
 * calls it makes: resuming it runs [invokeSuspend], and unless that returns the suspended marker,
 * its [completion] is resumed with the outcome.
 */
abstract class CoroutineLambda(val arity: Int, val completion: Continuation<Any?>?) : Continuation<Any?> {
    /**
     * With no completion, this falls back to the empty context.
     */
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(continuation: Continuation<Any?>, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            // A failure is not thrown here. It reaches invokeSuspend as a ResultChecks.Failure,
            // and the body decides whether to rethrow it.
            val value = invokeSuspend(ResultChecks.unwrap(result))
            // When the body suspends, this returns without resuming completion; the next resume
            // runs invokeSuspend again.
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // By the time a body finishes or throws, completion must be set; a null completion throws
        // here.
        completion!!.resumeWith(outcome)
    }
}

typealias SuspendBlock = CoroutineLambda

object ResultChecks {
    /** What a failed resume hands to `invokeSuspend`. */
    class Failure(val exception: Throwable)

    /**
     * A failed result becomes a Failure wrapper. A successful result gives its value as it is,
     * including null.
     */
    fun unwrap(result: Result<Any?>): Any? = result.exceptionOrNull()?.let { Failure(it) } ?: result.getOrNull()

    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }
}

object Failures {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    fun unexpected(): Nothing = throw NothingValueException()
}

object Preconditions {
    fun fail(message: String): Nothing = Failures.illegalState(message)
}

object RuntimeChecks {
    fun fail(message: String): Nothing = Failures.illegalState(message)
}

object Coroutines {
    /**
     * Runs a suspending [block] for a state machine that passes its own [continuation]: gives the
     * block's value, or the suspended marker, after which the continuation is resumed with it.
     */
    fun call(continuation: Continuation<Any?>, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(continuation)

    /** Runs a state-machine class taking an argument and a completion as a suspend lambda. */
    suspend fun invoke(block: (Any?, Any?) -> Any?, arg: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { continuation -> block.invoke(arg, continuation) }

    /**
     * Inside coroutineScope, this returns only after every child that the block launched in the
     * scope has finished.
     */
    fun runScoped(block: (Any?, Any?) -> Any?, continuation: Continuation<Any?>): Any? =
        call(continuation) { coroutineScope { invoke(block, this) } }
}

fun Channel<Any?>.receive(continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) { receive() }

object ScopeLauncher {
    fun launch(scope: CoroutineScope?, context: CoroutineContext?, block: (Any?, Any?) -> Any?, mask: Int): Job =
        scope!!.launch(context ?: EmptyCoroutineContext) { Coroutines.invoke(block, this) }
}

object CommonUtils {
    fun delay(millis: Long, continuation: Continuation<Any?>): Any? =
        Coroutines.call(continuation) { kotlinx.coroutines.delay(millis) }

    fun copyVector(vector: ValueVector): ValueVector = ValueVector(vector.values.copyOf())

    fun toClipContent(text: StyledText): android.content.ClipData = android.content.ClipData.newPlainText(null, text.raw)
}

/**
 * One suspend block class for the tasks that ResumeHandler launches; [index] picks the body:
 * 2 restarts input once the holder has a session, 18 receives the next value from a channel.
 */
class SuspendTask(val first: Any?, val second: Any?, completion: Continuation<Any?>?, val index: Int) : (Any?, Any?) -> Any? {
    /**
     * This is for body 18, which needs only the channel, so second is null.
     */
    constructor(channel: Any?, completion: Continuation<Any?>?, index: Int) : this(channel, null, completion, index)

    override fun invoke(scope: Any?, completion: Any?): Any? = Coroutines.call(completion as Continuation<Any?>) {
        when (index) {
            2 -> {
                val holder = first as InputSessionHolder
                // Each round yields, so other coroutines on the same dispatcher get to run and can
                // set the session.
                while (holder.session == null) kotlinx.coroutines.yield()
                (second as InputTracker).restartInput()
            }
            else -> (first as kotlinx.coroutines.channels.ReceiveChannel<*>).receive()
        }
    }
}

object CoreUtils {
    fun throwOnFailure(result: Any?) = ResultChecks.throwOnFailure(result)

    fun selectedText(value: TextValue): StyledText =
        StyledText(value.text.raw.substring(TextRanges.min(value.selection), TextRanges.max(value.selection)))
}

/** Thrown where a call that never returns has returned. */
class NothingValueException : RuntimeException()
