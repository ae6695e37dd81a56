package si.peldero.facility.questionnaires.questions

import android.os.Bundle
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.network.upload.FileRequestData

private class QuestionsListFragmentMessageDialogResult(bundle: Bundle, private val fragment: QuestionsListFragment, option: FlexMessageDialog.Option) : (List<FileRequestData>) -> Unit {
    override fun invoke(value: List<FileRequestData>) {
        // Each file request is removed through the presenter; an empty list removes nothing.
        value.forEach { fragment.presenter.removeRequestData(it) }
    }
}
