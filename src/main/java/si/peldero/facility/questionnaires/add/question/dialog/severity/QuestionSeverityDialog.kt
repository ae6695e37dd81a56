/*
 * Lists every Severity value in a dialog, with each row tagged by the enum's name. A click turns
 * the tag back into the enum with valueOf, passes it to the parent fragment or else the activity
 * listener, and closes the dialog.
 */
package si.peldero.facility.questionnaires.add.question.dialog.severity

import android.os.Bundle
import android.view.View

import si.peldero.common.models.Question
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class QuestionSeverityDialog: FlexDialogNew() {

    override val titleResId = R.string.select_severity
    override val adapter: BaseDialogAdapter = BaseDialogAdapter({ item ->
        val clickListener: ClickListener? = (parentFragment as? ClickListener) ?: (activity as? ClickListener)
        // The tag is always an enum name from onViewCreated, so valueOf gets a matching constant.
        clickListener?.onSeverityChanged(Question.Companion.Severity.valueOf(item.tag))
        onDismiss()
    })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.initDialogItems { Question.Companion.Severity.values().map { BaseDialogDataItem.newItem(view.context, it.name, it.titleResId) } }
    }

    interface ClickListener {
        fun onSeverityChanged(severity: Question.Companion.Severity)
    }
}
