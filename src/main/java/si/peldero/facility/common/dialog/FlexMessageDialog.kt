package si.peldero.facility.common.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResult

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

/**
 * Dialog showing a message and action button options.
 */
open class FlexMessageDialog : FlexDialogNew() {

    private var messageView: TextView? = null

    /// PROPERTIES
    override val layoutResId: Int = R.layout.flex_message_dialog_layout
    /**
     * Item tags are Option names, so valueOf maps a tap back to its option. A tag that is not a
     * constant name throws IllegalArgumentException.
     */
    override val adapter = BaseDialogAdapter { item -> onOptionSelected(Option.valueOf(item.tag), additionalArgs) }
    override val titleResId: Int get() = requireArguments().getInt("title_res_id")

    //region INIT
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A back press closes the dialog only while isCancelable is true. Otherwise it is ignored.
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                if (isCancelable) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set other arguments
        isCancelable = arguments?.getBoolean("is_cancelable", true) ?: true

        // set message/messageResId
        messageView = view.findViewById<TextView?>(R.id.tv_message)?.apply {
            // getInt returns 0 when message_res_id is absent, as with the String overload of
            // generateArgs. So 0 means the plain message text is shown instead.
            text = if (messageResId != 0) {
                TranslationUtil.getString(view.context, messageResId)
            } else {
                message
            }
        }

        // init adapter
        options?.let { options ->
            adapter.initDialogItems {
                options.map {
                    // The tag must stay the enum name, because the adapter callback parses it with
                    // Option.valueOf.
                    BaseDialogDataItem.newItem(
                        context = view.context,
                        tag = it.name,
                        titleResId = it.titleResId,
                        iconResId = it.iconResId,
                        iconTintResId = it.iconTintResId,
                        titleColorResId = it.titleColorResId,
                        cardBgResId = it.cardBgResId,
                        textGravity = 1
                    )
                }
            }
        } ?: run { onDismiss() }
    }

    override fun onDestroyView() {
        // The fragment outlives its view. Dropping the reference lets the destroyed view be
        // collected.
        messageView?.text = null
        messageView = null
        super.onDestroyView()
    }
    //endregion

    //region UTILITY
    open fun onOptionSelected(option: Option, additionalArgs: Bundle?) {
        // set result
        getResultRequestKey()?.let { key ->
            val result = Bundle().apply {
                putSerializable("result_option", option)
                putBundle("additional_args", additionalArgs)
            }
            // No result is sent without a request key, but the dialog is still dismissed below.
            // The caller gets the chosen option plus its own additionalArgs back unchanged.
            setFragmentResult(key, result)
        }
        onDismiss()
    }
    //endregion

    //region HELPERS
    private val messageResId: Int get() = requireArguments().getInt("message_res_id")
    private val message: String? get() = requireArguments().getString("message")
    /**
     * This is null when options are missing or not a list, and onViewCreated then dismisses
     * instead of showing buttons. The element type is not checked.
     */
    private val options: List<Option>? get() = requireArguments().getSerializable("options") as? List<Option>
    private val additionalArgs: Bundle? get() = requireArguments().getBundle("additional_args")
    //endregion

    //region GENERATE ARGS
    companion object {

        /**
         * @param titleResId String resource ID for dialog title.
         * @param messageResId String resource ID for dialog message.
         * @param additionalArgs Additional arguments for this dialog. These will be sent back to the caller along with the selected option.
         * @param resultRequestKey Request key associated with this dialog.
         * @param options List of options for this dialog.
         * @param isCancelable Whether the dialog is cancelable or not. Default true.
         *
         * @return Bundle of arguments for this dialog.
         */
        fun generateArgs(titleResId: Int, messageResId: Int, options: List<Option>, resultRequestKey: String?, additionalArgs: Bundle?, isCancelable: Boolean = true) : Bundle {
            return Bundle().apply {
                putString("result_request_key", resultRequestKey)

                putInt("title_res_id", titleResId)
                putInt("message_res_id", messageResId)
                // The list is copied into an ArrayList because putSerializable needs a
                // Serializable value, and List does not guarantee one.
                putSerializable("options", ArrayList(options))
                putBundle("additional_args", additionalArgs)
                putBoolean("is_cancelable", isCancelable)
            }
        }

        /**
         * @param titleResId String resource ID for dialog title.
         * @param message String for dialog message.
         * @param additionalArgs Additional arguments for this dialog. These will be sent back to the caller along with the selected option.
         * @param resultRequestKey Request key associated with this dialog.
         * @param options List of options for this dialog.
         * @param isCancelable Whether the dialog is cancelable or not. Default true.
         *
         * @return Bundle of arguments for this dialog.
         */
        fun generateArgs(titleResId: Int, message: String, options: List<Option>, resultRequestKey: String?, additionalArgs: Bundle?, isCancelable: Boolean = true) : Bundle {
            return Bundle().apply {
                putString("result_request_key", resultRequestKey)

                putInt("title_res_id", titleResId)
                // Only the message key is written here, so message_res_id reads back as 0 and this
                // text is shown.
                putString("message", message)
                putSerializable("options", ArrayList(options))
                putBundle("additional_args", additionalArgs)
                putBoolean("is_cancelable", isCancelable)
            }
        }
    }
    //endregion

    enum class Option(@StringRes val titleResId: Int, @ColorRes val titleColorResId: Int, @DrawableRes val iconResId: Int, @ColorRes val iconTintResId: Int, @ColorRes val cardBgResId: Int) {
        /**
         * Constant names serve as item tags and are serialized into arguments and results.
         * Renaming one breaks saved arguments and valueOf lookups.
         */
        OK(R.string.Okay, R.color.white, R.drawable.ic_confirm, R.color.white, R.color.new_teal),
        YES(R.string.yes, R.color.white, R.drawable.ic_confirm, R.color.white, R.color.new_teal),
        NO(R.string.no, R.color.white, R.drawable.ic_cancel, R.color.white, R.color.gray),
        CONFIRM(R.string.confirm, R.color.white, R.drawable.ic_confirm, R.color.white, R.color.new_teal),
        CANCEL(R.string.cancel, R.color.white, R.drawable.ic_cancel, R.color.white, R.color.gray),
        SAVE(R.string.save, R.color.white, R.drawable.ic_confirm, R.color.white, R.color.new_teal),
        DISCARD_CHANGES(R.string.discard_changes, R.color.white, R.drawable.ic_cancel, R.color.white, R.color.gray),
        DELETE(R.string.delete, R.color.white, R.drawable.ic_confirm, R.color.white, R.color.red),
    }
}
