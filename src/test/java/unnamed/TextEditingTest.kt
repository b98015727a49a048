/*
 * Robolectric tests of text-field jobs against real Android views and the system clipboard:
 * copying a selection, keeping an input session open until cancelled, asking a view to show the
 * cursor's rectangle, and collecting field values until cancelled. LaunchFlags is global, so it is
 * turned off after every test.
 */
package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextEditingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)
    private val delegate = TextDelegate(TextStyle(10f), 2f) { 1.2f }

    /**
     * The text of the clipboard's first item, or null when there is none.
     */
    private fun clip() = clipboard!!.primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Runs ViewModelLauncher to completion on the test thread through runJob.
     */
    private fun copy(manager: SelectionManager, collapseSelection: Boolean) = runBlocking {
        runJob(this) { ViewModelLauncher(manager, collapseSelection, it) }
    }

    @After
    fun resetFlags() {
        LaunchFlags.enabled = false
    }

    @Test
    fun copiesTheSelectionAndCollapsesIt() {
        val manager = SelectionManager(TextValue(StyledText("Hello world"), InputUtils.packRange(2, 7)), PlatformClipboard(context))
        copy(manager, true)
        // Range 2 to 7 of "Hello world" is "llo w"; afterwards the selection collapses to its end,
        // 7.
        assertEquals("llo w", clip())
        assertEquals(InputUtils.packRange(7, 7), manager.currentValue().selection)
        assertEquals("Hello world", manager.currentValue().text.raw)
        assertEquals(HandleState.None, manager.handleState)

        // A collapsed selection copies nothing and changes nothing.
        copy(SelectionManager(TextValue(StyledText("other"), InputUtils.packRange(1, 1)), PlatformClipboard(context)), true)
        // The clipboard still holds the earlier copy.
        assertEquals("llo w", clip())

        // With no clipboard the selection still collapses.
        val noClipboard = SelectionManager(TextValue(StyledText("abc"), InputUtils.packRange(0, 2)), null)
        copy(noClipboard, true)
        assertEquals(InputUtils.packRange(2, 2), noClipboard.currentValue().selection)
        // Without a clipboard the selection still collapses to 2, and the system clipboard is
        // untouched.
        assertEquals("llo w", clip())
    }

    @Test
    fun inputSessionStaysOpenUntilCancelled() = runBlocking {
        LaunchFlags.enabled = true
        val host = TextInputHost(View(context))
        val holder = InputSessionHolder()
        var seen: Any? = null
        // The callback receives the session while the holder is still empty, so it runs before the
        // holder is filled.
        val callback: (Any?) -> Any? = { seen = it; assertNull(holder.session) }
        val job = launch { runJob(this) { ResumeHandler(host, callback, holder, object : InputHandler {}, it, 0) } }
        yield()
        val session = holder.session!!
        assertSame(session, seen)
        assertSame(host.view, session.view)
        assertSame(session, host.openSession)
        yield()
        // Another yield leaves the job running: the session stays open until cancellation.
        assertTrue(job.isActive)
        job.cancel()
        job.join()
        assertNull(holder.session)
        // Cancellation clears both the holder's and the host's session.
        assertNull(host.openSession)
    }

    @Test
    fun bringsTheCursorIntoView() = runBlocking {
        val requested = ArrayList<Rect>()
        val view = object : View(context) {
            // Stores a copy of each rectangle, so later changes to the passed Rect don't alter the
            // list.
            override fun requestRectangleOnScreen(rectangle: Rect, immediate: Boolean): Boolean = requested.add(Rect(rectangle))
        }
        val field = TextFieldState(delegate)
        fun bring(text: String, selection: Long, shift: Int = 1) = runBlocking {
            val layout = LayoutResultHolder(TextLayout(LayoutInput(StyledText(text)), 8f, 20f))
            // Each call runs one job over a fresh layout of its text; the OffsetMapper shifts each
            // offset by shift, and the expected rectangles follow the four calls in order.
            runJob(this) { ResumeHandler(ViewRequester(view), TextValue(StyledText(text), selection), field, layout, OffsetMapper { it + shift }, it, 2) }
        }
        bring("Hello", InputUtils.packRange(3, 1))
        bring("Hello", InputUtils.packRange(4, 4))
        bring("ab\ncd", InputUtils.packRange(0, 3))
        bring("", 0L, shift = 0)
        assertEquals(listOf(Rect(32, 0, 32, 20), Rect(32, 0, 32, 20), Rect(8, 20, 8, 40), Rect(0, 0, 1, 24)), requested)
    }

    @Test
    fun collectsFieldValuesUntilCancelledThenDisposes() = runBlocking {
        val source = ValueSource(MutableValueState("a"))
        val field = TextFieldState(delegate)
        val config = TextFieldConfig()
        val manager = SelectionManager(TextValue(StyledText(""), 0L), null)
        val received = Channel<Any?>(Channel.UNLIMITED)
        // Checks that the listener gets the same config and manager it was given; trySend on an
        // unlimited channel never suspends.
        val listener = ValueListener { value, givenConfig, givenManager ->
            assertSame(config, givenConfig)
            assertSame(manager, givenManager)
            received.trySend(value)
        }
        // Runs on Dispatchers.Default so the collection keeps running while the test waits with a
        // timeout.
        val job = launch(Dispatchers.Default) { runJob(this) { ResumeHandler(field, source, config, manager, listener, it, 1) } }
        withTimeout(5_000) {
            assertEquals("a", received.receive())
            source.state.setValue("b")
            // Advancing the global snapshot publishes "b" to the collecting job.
            SnapshotRegistry.advanceGlobal(SnapshotRegistry.globalState)
            assertEquals("b", received.receive())
        }
        assertFalse(field.isDisposed)
        job.cancel()
        job.join()
        // The field is disposed only after the job is cancelled and joined.
        assertTrue(field.isDisposed)
    }
}
