/*
 * Shows the codes for one assignment type as a selectable list. newInstance stores the type and an
 * optional preselected code in the arguments. injectDependencies attaches the presenter, and
 * initUI reads the language and fallback text before asking it to load. The presenter answers
 * through showData, which builds the list items. A confirmation is forwarded to the hosting
 * activity, and onDestroy detaches the presenter.
 */
package si.peldero.facility.tasks.add.code

import android.content.Context
import android.os.Bundle
import javax.inject.Inject
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.CommonSelectableDataItem
import si.peldero.facility.common.list.selectable.impl.CommonSelectableFragment

class AssignmentCodesFragment : CommonSelectableFragment(), AssignmentCodesContract.View {

    @Inject
    lateinit var presenter: AssignmentCodesPresenter
    private lateinit var unknownText: String
    private lateinit var languageId: String


    private val assignmentType: AssignmentType
        get() = requireArguments().getSerializable(EXTRA_ASSIGNMENT_TYPE) as AssignmentType

    /**
     * Only the first stored entry counts; an absent or empty list means nothing is preselected.
     */
    private val selectedCode: SelectedStateHandler.SavedState?
        get() {
            val arguments = requireArguments()
            val selectedItems = arguments.getParcelableArrayList<SelectedStateHandler.SavedState>(EXTRA_SELECTED_ITEMS)
            return if (selectedItems != null && selectedItems.isNotEmpty()) selectedItems[0] else null
        }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * languageId and unknownText must be set before loadCodes, because showData reads both and
     * they are lateinit.
     */
    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        super.initUI(context, savedInstanceState)
        languageId = getLanguageId(sharedPreferences)
        unknownText = TranslationUtil.getString(context, R.string.unknown)
        presenter.loadCodes(savedInstanceState, assignmentType)
    }

    /**
     * savedInstanceState is passed through so the adapter can use it when it builds the items.
     */
    override fun showData(codes: List<AssignmentCodes>, savedInstanceState: Bundle?) {
        val selectedCodeId = selectedCode?.id
        adapter.initDataItems(savedInstanceState) {
            val result = ArrayList<CommonSelectableDataItem>()
            for (code in codes) {
                val id = code.id
                // Codes without an id are skipped; for example, ids 3, null and 7 give two items.
                // An item starts selected when its id equals the preselected state's id.
                val item = id?.let {
                    CommonSelectableDataItem(
                            id.toLong(),
                            code.getTitle(languageId, unknownText).orEmpty(),
                            code.documentReferenceId,
                            selectedCodeId == code.id
                    )
                }
                if (item != null) {
                    result.add(item)
                }
            }
            result
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Only the first selected item is passed on, and an empty list sends null. Outside
     * AssignmentCodesActivity the safe cast makes this do nothing.
     */
    override fun onItemsConfirmed(selectedItems: ArrayList<SelectedStateHandler.SavedState>) {
        (activity as? AssignmentCodesActivity)?.onCodeConfirmed(selectedItems.firstOrNull())
    }

    companion object {
        private const val EXTRA_ASSIGNMENT_TYPE = "EXTRA_ASSIGNMENT_TYPE"
        private const val EXTRA_SELECTED_ITEMS = "EXTRA_SELECTED_ITEMS"

        fun newInstance(assignmentType: AssignmentType, selectedCode: SelectedStateHandler.SavedState?): AssignmentCodesFragment {

            // Wraps the single choice in a list for generateArguments, or passes null when there
            // is none.
            val selectedItems = if (selectedCode != null) ArrayList<SelectedStateHandler.SavedState>(listOf(selectedCode)) else null

            val fragment = AssignmentCodesFragment()
            val args = generateArguments(selectedItems)
            args.putSerializable(EXTRA_ASSIGNMENT_TYPE, assignmentType)
            fragment.arguments = args
            return fragment
        }
    }
}
