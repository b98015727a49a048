package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Runs a state-machine job as a suspend lambda, as a caller does: [make] builds it from the caller's continuation. */
suspend fun runJob(arg: Any?, make: (Continuation<Any?>) -> (Any?, Any?) -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { make(it).invoke(arg, it) }
