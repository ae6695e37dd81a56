/*
 * Shows categories as a selectable list and reports the confirmed one to the hosting activity.
 * injectDependencies attaches the presenter, and initUI reads the language id and fallback text
 * before asking the presenter to load. The presenter then calls showData with each category list.
 * onDestroy detaches the view before the base teardown.
 */
package si.peldero.facility.lofo.add.categories

import android.content.Context
import android.os.Bundle

import javax.inject.Inject

import si.peldero.common.models.LoFoCategories
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.CommonSelectableDataItem
import si.peldero.facility.common.list.selectable.impl.CommonSelectableFragment

class LofoCategoriesFragment : CommonSelectableFragment(), LofoCategoriesContract.View {

    private lateinit var languageId: String
    private lateinit var unknownText: String

    @Inject lateinit var presenter: LofoCategoriesPresenter

    /**
     * Only the first entry of the selected-items argument list is used, since the picker is
     * single-choice; the value is null if the list is absent or empty.
     */
    private val selectedCategory: SelectedStateHandler.SavedState?
        get() = requireArguments().getParcelableArrayList<SelectedStateHandler.SavedState>("EXTRA_SELECTED_ITEMS")?.firstOrNull()

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        super.initUI(context, savedInstanceState)

        // Both lateinit fields are set before loading starts because showData reads them.
        languageId = sharedPreferences.getLanguageId()
        unknownText = TranslationUtil.getString(context, R.string.unknown)

        presenter.loadCategories(savedInstanceState)
    }

    override fun showData(categories: List<LoFoCategories>, savedInstanceState: Bundle?) {
        val selectedCategoryId = selectedCategory?.id

        adapter.initDataItems(savedInstanceState) {
            // Each title is looked up in lang_title by the current language id, falling back to
            // the unknown text. Only the item whose id equals the preselected id is marked
            // selected, and a null preselection marks none.
            categories.map { category ->
                CommonSelectableDataItem(
                    id = category.id,
                    title = category.lang_title[languageId] ?: unknownText,
                    documentReferenceId = category.documentReferenceId,
                    isSelected = selectedCategoryId != null && selectedCategoryId == category.id,
                )
            }
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Only the first confirmed item is forwarded, or null for an empty list; if the host is not a
     * LofoCategoriesActivity, the confirmation is dropped.
     */
    override fun onItemsConfirmed(selectedItems: ArrayList<SelectedStateHandler.SavedState>) {
        (activity as? LofoCategoriesActivity)?.onCategoryConfirmed(selectedItems.firstOrNull())
    }

    companion object {
        fun newInstance(state: SelectedStateHandler.SavedState?): LofoCategoriesFragment {
            return LofoCategoriesFragment().also {
                // A null state is passed as a null list rather than an empty one.
                it.arguments = CommonSelectableFragment.generateArguments(
                    if (state != null) arrayListOf(state) else null
                )
            }
        }
    }
}
