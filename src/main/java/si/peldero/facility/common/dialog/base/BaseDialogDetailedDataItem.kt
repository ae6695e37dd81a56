/*
 * Holds one dialog row with a title, a details line, an optional icon and tint, and a viewType the
 * list adapter can use to pick a layout. The newItem factory resolves both strings from resource
 * ids through TranslationUtil.
 */
package si.peldero.facility.common.dialog.base

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter

data class BaseDialogDetailedDataItem(
    val tag: String,
    val title: String?,
    val details: String?,
    @DrawableRes
    val iconResId: Int?,
    @ColorRes
    val iconTintResId: Int?,
    override val viewType: Int
) : FlexListAdapter.DataItem() {
    /**
     * The data-class copy is shallow; every field is a val.
     */
    override fun copyData(): BaseDialogDetailedDataItem = copy()

    /**
     * No search values are returned, so these rows offer nothing to text search.
     */
    override fun getSearchValues(): List<String> = listOf()

    companion object {
        // Title and details both treat an id of 0 as absent. titleResId = 0 gives a null title,
        // and detailsResId = 0 is dropped by takeIf before any lookup. viewType defaults to 0 and
        // the tint to primary_dark.
        fun newItem(
            context: Context,
            tag: String,
            @StringRes titleResId: Int?,
            @StringRes detailsResId: Int?,
            @DrawableRes iconResId: Int? = null,
            @ColorRes iconTintResId: Int? = R.color.primary_dark,
            viewType: Int = 0
        ) = BaseDialogDetailedDataItem(
            tag = tag,
            title = titleResId?.let { if (it != 0) TranslationUtil.getString(context, it) else null },
            details = detailsResId?.takeIf { it != 0 }?.let{TranslationUtil.getString(context, it)},
            iconResId = iconResId,
            iconTintResId = iconTintResId,
            viewType = viewType
        )
    }
}
