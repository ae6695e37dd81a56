/*
 * Records which expandable parent rows of a flex list are open, so that state can be restored
 * later. The transformer turns each parent item into a parcelable SavedState, and the matcher
 * later pairs each restored state with a new item. Questionnaire rows are keyed by questionnaire
 * id, and every other parent row is stored as the summary flag.
 */
package si.peldero.facility.questionnaires.questions

import android.os.Parcel
import android.os.Parcelable

import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.saved_state.ExpandedStateHandler
import si.peldero.facility.questionnaires.questions.adapter.QuestionnaireDataItem
import si.peldero.facility.questionnaires.questions.adapter.SummaryDataItem

class ExpandedQuestionnaireStateHandler : ExpandedStateHandler<AbstractParentDataItem, ExpandedQuestionnaireStateHandler.SavedState>() {

    override val savedStateKey = "flex_saved_questionnaire_expandable_state"
    override val transformer = { parentItem: AbstractParentDataItem ->
        val savedState = if (parentItem is QuestionnaireDataItem) {
            SavedState(parentItem.questionnaireId)
        } else {
            // Any parent that is not a questionnaire is saved as id 0 with isSummary true, so the
            // matcher ignores its id.
            SavedState(0, true)
        }

        savedState
    }

    override val matcher = { savedState: SavedState, dataItem: AbstractParentDataItem ->
        if (savedState.isSummary) {
            dataItem is SummaryDataItem
        } else {
            dataItem is QuestionnaireDataItem
            && savedState.id == dataItem.questionnaireId
        }
    }

    override fun dataItemMatchesHandler(item: FlexListAdapter.DataItem): Boolean {
        return item is AbstractParentDataItem
    }


    data class SavedState(val id: Long = 0,
                          val isSummary: Boolean = false) : Parcelable {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) =
                parcel.run {
                    // The long and the int must be read back in this same order, as
                    // createFromParcel does.
                    writeLong(id)
                    writeInt(if (isSummary) 1 else 0)
                }

        class Creator : Parcelable.Creator<SavedState> {

            override fun createFromParcel(parcel: Parcel) =
                    SavedState(
                            parcel.readLong(),
                            parcel.readInt() != 0
                    )

            override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = Creator()
        }
    }

}
