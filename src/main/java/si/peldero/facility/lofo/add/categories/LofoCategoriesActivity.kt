/*
 * Hosts a single-choice category picker as a confirm screen and returns the choice through an
 * activity-result contract. ResultContract.createIntent stores the current selection under one
 * extra key, and the activity reads it back to build LofoCategoriesFragment. When the fragment
 * confirms, onCategoryConfirmed writes the choice under the same key as the OK result and
 * finishes, and parseResult reads that key back.
 */
package si.peldero.facility.lofo.add.categories

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class LofoCategoriesActivity : BaseConfirmActivity() {

    private val selectedCategory: SelectedStateHandler.SavedState?
        get() = intent.getParcelableExtra(EXTRA_SELECTED_CATEGORY)

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.choose_category)

    override fun createFragment(): LofoCategoriesFragment {
        return LofoCategoriesFragment.newInstance(selectedCategory)
    }

    /**
     * The category may be null when nothing was chosen; the result is still RESULT_OK with a null
     * extra, which the caller receives as null.
     */
    fun onCategoryConfirmed(category: SelectedStateHandler.SavedState?) {
        val data = Intent().apply { putExtra(EXTRA_SELECTED_CATEGORY, category) }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    class ResultContract : ActivityResultContract<SelectedStateHandler.SavedState?, SelectedStateHandler.SavedState?>() {

        override fun createIntent(context: Context, selectedCategory: SelectedStateHandler.SavedState?): Intent {
            return Intent(context, LofoCategoriesActivity::class.java).apply {
                putExtra(EXTRA_SELECTED_CATEGORY, selectedCategory)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): SelectedStateHandler.SavedState? {
            // A cancelled result, or one without data, also yields null, so the caller cannot tell
            // it apart from a confirmation with no selection.
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getParcelableExtra(EXTRA_SELECTED_CATEGORY)
            } else null
        }
    }

    companion object {
        private const val EXTRA_SELECTED_CATEGORY = "EXTRA_SELECTED_CATEGORY"
    }
}
