// TextInputHost, TextLayout and TextSizing are plain stand-ins for the host's text input and text layout.
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlin.coroutines.Continuation
import kotlin.math.ceil
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector

class StyledText(val raw: String)

/** A field's text and its selection, packed as [InputUtils.packRange] packs a range. */
class TextValue(val text: StyledText, val selection: Long)

enum class HandleState { None, Selection, Cursor }

object TextRanges {
    /**
     * start is the high 32 bits and end the low 32, matching InputUtils.packRange.
     */
    fun start(range: Long): Int = (range shr 32).toInt()

    fun end(range: Long): Int = range.toInt()

    fun min(range: Long): Int = minOf(start(range), end(range))

    fun max(range: Long): Int = maxOf(start(range), end(range))

    fun isCollapsed(range: Long): Boolean = start(range) == end(range)
}

/** Puts clips on Android's clipboard. */
class PlatformClipboard(context: Context) {
    private val manager = context.getSystemService(ClipboardManager::class.java)

    fun setContent(content: ClipData) = manager!!.setPrimaryClip(content)
}

/** The value of a text field, its selection handles and the clipboard that it copies to. */
class SelectionManager(private var value: TextValue, val clipboard: PlatformClipboard?) {
    var handleState = HandleState.Selection
        private set
    /**
     * The default handler stores the value it is given, which must be a TextValue or the cast
     * throws.
     */
    var onValueChange: (Any?) -> Any? = { value = it as TextValue }

    fun currentValue(): TextValue = value

    fun setHandleState(state: HandleState) {
        handleState = state
    }

    companion object {
        fun createValue(text: StyledText, range: Long): TextValue = TextValue(text, range)
    }
}

interface InputHandler

class InputHandlerAdapter(val handler: InputHandler?)

/** Tells the input method about the view's input sessions. */
class InputTracker(val view: View) {
    fun restartInput() {
        // Without an InputMethodManager, nothing is restarted.
        view.context.getSystemService(InputMethodManager::class.java)?.restartInput(view)
    }
}

class InputSession(val view: View, val adapter: InputHandlerAdapter, val tracker: InputTracker)

class InputSessionHolder {
    var session: InputSession? = null
}

object LaunchFlags {
    @JvmField
    var enabled = false
}

/** A view that text input sessions are started on. */
class TextInputHost(val view: View) {
    /** The session kept open on the view, while one is. */
    var openSession: InputSession? = null
        private set

    /** Keeps the session open on the view until the caller is cancelled. */
    fun startInput(session: InputSession, continuation: Continuation<Any?>): Any? = Coroutines.call(continuation) {
        openSession = session
        try {
            // awaitCancellation never returns normally, so the finally step runs only on
            // cancellation and the session never outlives this call.
            awaitCancellation()
        } finally {
            openSession = null
        }
    }
}

class TextStyle(val fontSize: Float)

fun interface FontResolver {
    /** The line height of the style's font, as a multiple of its size. */
    fun lineSpacing(style: TextStyle): Float
}

class TextDelegate(val style: TextStyle, val density: Float, val fontResolver: FontResolver)

class TextFieldState(val delegate: TextDelegate) {
    var isDisposed = false
}

object StateCleanup {
    fun dispose(state: TextFieldState?) {
        state?.isDisposed = true
    }
}

object TextSizing {
    /** The size of one line of default text: width in the high 32 bits, height in the low 32. */
    fun defaultSize(style: TextStyle, density: Float, fontResolver: FontResolver): Long {
        // With fontSize 14, density 2 and line spacing 1.2, this gives 28 px: width 28 and height
        // ceil(33.6) = 34.
        val pixels = style.fontSize * density
        val height = ceil(pixels * fontResolver.lineSpacing(style)).toLong()
        return (ceil(pixels).toLong() shl 32) or height
    }
}

class BoxRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

class LayoutInput(val text: StyledText)

/** Text laid out in lines of fixed-width characters. */
class TextLayout(val input: LayoutInput, val charWidth: Float, val lineHeight: Float) {
    fun cursorRect(offset: Int): BoxRect {
        // offset must be between 0 and the text length.
        val before = input.text.raw.substring(0, offset)
        val line = before.count { it == '\n' }
        // With no newline, lastIndexOf gives -1, so x is offset * charWidth. In "ab\ncd" at offset
        // 4, the line is 1 and x is one charWidth.
        val x = (offset - before.lastIndexOf('\n') - 1) * charWidth
        // The rectangle has zero width: a caret one line high.
        return BoxRect(x, line * lineHeight, x, (line + 1) * lineHeight)
    }
}

class LayoutResultHolder(val result: TextLayout)

fun interface OffsetMapper {
    fun toTransformed(offset: Int): Int
}

/** Asks the view's parents to scroll a rectangle of it onto the screen. */
class ViewRequester(val view: View) {
    fun bringIntoView(rect: BoxRect, continuation: Continuation<Any?>): Any? {
        // Left and top are truncated and right and bottom rounded up, so the pixel rectangle
        // covers the float box.
        view.requestRectangleOnScreen(Rect(rect.left.toInt(), rect.top.toInt(), ceil(rect.right).toInt(), ceil(rect.bottom).toInt()))
        return Unit
    }
}

/** Where a field's values come from. */
class ValueSource(val state: MutableValueState)

class SourceReader(val source: ValueSource?, val index: Int) : StateReader {
    /**
     * With no source, this gives null.
     */
    override fun invoke(): Any? = source?.state?.getValue()
}

class TextFieldConfig

fun interface ValueListener {
    fun onValueChanged(value: Any?, config: TextFieldConfig?, manager: SelectionManager?)
}

/** Hands each value collected on to the listener, with the field's config and selection manager. */
class ValueCollector(
    val state: TextFieldState?,
    val config: TextFieldConfig?,
    val manager: SelectionManager?,
    val listener: ValueListener?,
    val index: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        listener?.onValueChanged(value, config, manager)
    }
}

object InputUtils {
    /**
     * end is masked so a negative end does not overwrite start's bits.
     */
    fun packRange(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)

    /** Runs the gesture for each gesture that arrives in the pointer scope, until its input ends. */
    fun detectGestures(pointerScope: PointerScope?, gesture: GestureLambda, continuation: Continuation<Any?>): Any? =
        Coroutines.call(continuation) {
            // Gestures are handled one at a time in arrival order. The loop ends when the gestures
            // channel is closed.
            for (event in pointerScope!!.gestures) gesture.invoke(event)
            Unit
        }
}
