package unnamed

import java.util.concurrent.atomic.AtomicInteger

class TaggedParams(val first: Int, val second: Any?, val third: Int)

/** A value kept under a tag: its params when it is given some, else a counter. */
class TaggedBox(val tag: Int, val params: TaggedParams? = null) {
    /**
     * Without params the payload is a fresh AtomicInteger starting at 0.
     */
    val payload: Any? = params ?: AtomicInteger()
}
