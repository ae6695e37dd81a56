/*
 * Describes one row of the guest info form: the field it edits, its translated title and hint, and
 * the keyboard input type.
 */
package si.peldero.facility.common.list.selectable.impl.guest.info

import android.content.Context
import android.text.InputType.TYPE_CLASS_TEXT
import androidx.annotation.StringRes
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.FlexListAdapter

data class GuestInfoDataItem(
    val type: Type,
    val title: String,
    val textHint: String,
    val inputType: Int
): FlexListAdapter.DataItem() {

    /**
     * Empty because the adapter never filters these rows.
     */
    override fun getSearchValues(): List<String> = listOf()

    override fun copyData() = copy()

    companion object {
        // Resource ids are translated once, at creation, so a language change needs a rebuilt
        // list.
        fun new(
            context: Context, type: Type, @StringRes title: Int, @StringRes textHint: Int,
            inputType: Int = TYPE_CLASS_TEXT
        ) = GuestInfoDataItem(type, TranslationUtil.getString(context, title), TranslationUtil.getString(context, textHint), inputType)
    }

    /**
     * Rows are shown in the order the adapter lists them, not in this declaration order.
     */
    enum class Type {
        FIRST_NAME, LAST_NAME, ADDRESS, EMAIL, PHONE_NUMBER
    }
}
