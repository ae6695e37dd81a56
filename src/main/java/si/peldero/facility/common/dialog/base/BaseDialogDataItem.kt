/*
 * Describes one dialog row: a tag, an already resolved title, and an optional icon with tint and
 * icon background. It also holds the title colour, card colour and text alignment that
 * BaseDialogViewHolder reads in onBind. The newItem factory builds an item from string resource
 * ids by resolving them through TranslationUtil.
 */
package si.peldero.facility.common.dialog.base

import android.content.Context
import android.view.Gravity
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

data class BaseDialogDataItem(
    val tag: String,
    val title: String?,
    @DrawableRes
    val iconResId: Int? = null,
    @ColorRes
    val iconTintResId: Int? = null,
    @DrawableRes
    val iconBgResId: Int? = null,
    @ColorRes
    val titleColorResId: Int = R.color.primary_dark,
    @ColorRes
    val cardBgResId: Int = R.color.white,
    val textGravity: Int = if (iconResId !== null && iconResId != 0) Gravity.START else Gravity.CENTER_HORIZONTAL,
) : FlexListAdapter.DataItem() {
    /**
     * The data-class copy is shallow, but every field is an immutable val.
     */
    override fun copyData(): BaseDialogDataItem = copy()

    /**
     * The empty list gives the base adapter no text to match these items against.
     */
    override fun getSearchValues(): List<String> = listOf()

    companion object {
        // Unlike the constructor, this factory defaults the icon tint to primary_dark. A
        // titleResId of 0 counts as missing, the same as null, and yields a null title without any
        // resource lookup.
        fun newItem(
            context: Context,
            tag: String,
            @StringRes titleResId: Int?,
            @DrawableRes iconResId: Int? = null,
            @ColorRes iconTintResId: Int? = R.color.primary_dark,
            @DrawableRes iconBgResId: Int? = null,
            @ColorRes titleColorResId: Int = R.color.primary_dark,
            @ColorRes cardBgResId: Int = R.color.white,
            textGravity: Int = if (iconResId !== null && iconResId != 0) Gravity.START else Gravity.CENTER_HORIZONTAL,
        ) = BaseDialogDataItem(
            tag = tag,
            title = titleResId?.let { if (it != 0) TranslationUtil.getString(context, it) else null },
            iconResId = iconResId,
            iconTintResId = iconTintResId,
            iconBgResId = iconBgResId,
            titleColorResId = titleColorResId,
            cardBgResId = cardBgResId,
            textGravity = textGravity
        )
    }
}
