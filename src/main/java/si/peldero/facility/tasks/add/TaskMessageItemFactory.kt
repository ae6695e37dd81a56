package si.peldero.facility.tasks.add

import si.peldero.common.models.BottomButtonType
import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.TaskMessageItem

class TaskMessageItemFactory(private val activity: AddTaskActivity) : () -> TaskMessageItem{
    override operator fun invoke(): TaskMessageItem{
        // On every text change, the Message bottom button turns full for non-empty text and empty
        // for null or empty text. The confirm button is then refreshed.
        return TaskMessageItem(
                inputType = InputType.Message,
                hasVoiceInput = activity.hasVoiceInput(),
                onSpeechClicked = activity::onSpeechClicked,
                onTextChanged = { messageText: CharSequence? ->
                    if (messageText.isNullOrEmpty().not())
                        activity.makeButtonFull(BottomButtonType.Message)
                    else
                        activity.makeButtonEmpty(BottomButtonType.Message)
                    activity.notifyConfirmButton()
                }
        )
    }
}
