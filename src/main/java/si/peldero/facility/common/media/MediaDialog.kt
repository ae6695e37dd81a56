/*
 * Shows a dialog with one row for each ItemType, in the enum's declaration order. Tapping a row
 * posts the chosen ItemType as a fragment result and then dismisses the dialog. The request key
 * for the result comes from getResultRequestKey(). When that key is null, nothing is posted, but
 * the dialog is still dismissed.
 */
package si.peldero.facility.common.media

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResult
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class MediaDialog : FlexDialogNew() {

    override val titleResId = R.string.add_photo_or_video

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter.initDialogItems {
            // Each row's tag is the enum constant's name, so the click handler can turn it back
            // into the constant with valueOf.
            ItemType.values().map {
                BaseDialogDataItem.newItem(
                    context = view.context,
                    tag = it.name,
                    titleResId = it.titleResId,
                    iconResId = it.iconResId
                )
            }

        }
    }

    override val adapter = BaseDialogAdapter {
        getResultRequestKey()?.let { resultKey ->
            val bundle = Bundle().apply {
                // The receiver reads the choice under "result_type" as a Serializable ItemType;
                // valueOf throws if a tag does not match a constant name exactly.
                putSerializable("result_type", ItemType.valueOf(it.tag))
            }
            setFragmentResult(resultKey, bundle)
        }
        onDismiss()
    }

    enum class ItemType(@StringRes val titleResId: Int, @DrawableRes val iconResId: Int) {

        TAKE_PHOTO(R.string.take_photo, R.drawable.ic_take_photo),
        TAKE_VIDEO(R.string.take_video, R.drawable.ic_take_video),
        SELECT_MEDIA(R.string.select_from_media_library, R.drawable.ic_take_media)
    }

    companion object {
        fun generateArgs(resultRequestKey: String): Bundle = Bundle().apply {
            // Puts the caller's request key under "result_request_key" in a new Bundle.
            putString("result_request_key", resultRequestKey)
        }
    }
}
