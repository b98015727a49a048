/*
 * Runs a two-step suspend block over a selection owner. Step 0 reads the owner's current value,
 * may replace it with a collapsed one, and hands the selected text to the clipboard. invoke builds
 * a fresh instance through create with the same owner and flag, then starts it at step 0.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Copies the selected text to the clipboard and, when collapseSelection is set, collapses the
 * selection.
 */
class ViewModelLauncher(val owner: SelectionManager, val collapseSelection: Boolean, completion: Continuation<Any?>?) : SuspendBlock(2, completion), (Any?, Any?) -> Any?
{
    /**
     * 0 before the body runs and 1 once clipboard content has been set. A step 1 resume only
     * checks the result and returns Unit.
     */
    var label: Int = 0

    override fun invoke(arg: Any?, completion: Any?): Any?
    {
        val taskScope = arg as CoroutineScope?
        return (create(completion as Continuation<Any?>, taskScope) as ViewModelLauncher).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = ViewModelLauncher(owner, collapseSelection, completion)

    override fun invokeSuspend(result: Any?): Any?
    {
        val step = label
        var text: StyledText? = null
        val unit: Any = Unit
        if (step != 0)
        {
            if (step == 1)
            {
                CoreUtils.throwOnFailure(result)
                return unit
            }
            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        CoreUtils.throwOnFailure(result)
        val manager = owner
        // A collapsed selection yields no text, so nothing is copied and the value stays
        // unchanged.
        if (!TextRanges.isCollapsed(manager.currentValue().selection))
        {
            text = CoreUtils.selectedText(manager.currentValue())
            if (collapseSelection)
            {
                // Collapses the selection to its end
                val end = TextRanges.max(manager.currentValue().selection)
                // Example: a selection of 2..7 becomes 7..7 over the same text. The new value goes
                // to onValueChange and the handle state is set to None.
                val collapsed = SelectionManager.createValue(manager.currentValue().text, InputUtils.packRange(end, end))
                manager.onValueChange.invoke(collapsed)
                manager.setHandleState(HandleState.None)
            }
        }
        if (text != null)
        {
            val clipboard = manager.clipboard
            // Without a clipboard the text is dropped, and the body still returns Unit.
            if (clipboard != null)
            {
                val content = CommonUtils.toClipContent(text)
                label = 1
                clipboard.setContent(content)
            }
        }
        return unit
    }
}
