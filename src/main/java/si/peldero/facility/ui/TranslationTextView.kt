/*
 * Shows a translated string in a text view, using a resource id read from the TranslationTextView
 * styleable at inflation or passed in later from code. The lookup goes through TranslationUtil
 * when the view attaches to a window and again on every setTranslation call.
 */
package si.peldero.facility.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class TranslationTextView(context: Context, set: AttributeSet?) : AppCompatTextView(context, set) {

    private var translationResId: Int = -1

    init {
        context.obtainStyledAttributes(set, R.styleable.TranslationTextView, 0, 0).run {
            // Reads the styleable's first attribute; -1 is kept when it is absent.
            translationResId = getResourceId(0, -1)
            recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When no id was given, the text from the layout stays as it is.
        if (translationResId >= 0) {
            text = TranslationUtil.getString(context, translationResId)
        }
    }

    fun setTranslation(translationResId: Int) {
        this.translationResId = translationResId
        text = TranslationUtil.getString(context, this.translationResId)
    }

}
