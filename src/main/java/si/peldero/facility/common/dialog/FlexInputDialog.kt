/*
 * Message dialog with an EditText whose hint, input type and mandatory rule come from the
 * arguments built by generateArgs. On CONFIRM the non-blank text is checked, and a warning toast
 * may stop the flow. Otherwise the option, the text and the extra bundle are posted as a fragment
 * result under the request key before the dialog dismisses. Any other option just dismisses.
 */
package si.peldero.facility.common.dialog

import android.content.res.Resources
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResult
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

open class FlexInputDialog : FlexMessageDialog() {

    private var inputText: EditText? = null
    override val layoutResId: Int
        get() = R.layout.flex_input_dialog_layout

    @StringRes
    private fun getInputHintResId(): Int = requireArguments().getInt("input_hint_res_id")
    /**
     * A missing key means mandatory; the res-id getters return 0 (ID_NULL) when their key is
     * absent.
     */
    private fun getInputMandatory(): Boolean = requireArguments().getBoolean("input_mandatory", true)

    @StringRes
    private fun getInputMandatoryWarningResId(): Int = requireArguments().getInt("input_mandatory_warning_res_id")
    private var inputMandatoryWarningToast: Toast? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inputText = view.findViewById<EditText?>(R.id.flex_dialog_input_text).apply {
            this?.hint = if (getInputHintResId() != Resources.ID_NULL) {
                TranslationUtil.getString(
                    view.context,
                    getInputHintResId(),
                )
            } else {
                null
            }
            // Falls back to plain text when the arguments carry no input type.
            this?.inputType = requireArguments().getInt("input_type", InputType.TYPE_CLASS_TEXT)
        }
    }

    override fun onOptionSelected(option: Option, additionalArgs: Bundle?) {
        when (option) {
            Option.CONFIRM -> {
                // Blank or whitespace-only text becomes null, while non-blank text is kept
                // untrimmed, e.g. " ab " stays " ab ".
                val inputText = inputText?.text?.toString()?.takeIf { !it.isBlank() }
                // The warning needs all three conditions: with a mandatory input but no warning
                // resource, a blank entry still passes and is sent as a null result_input.
                if (getInputMandatory() && getInputMandatoryWarningResId() != Resources.ID_NULL && inputText == null) {
                    showWarningMessage()
                    return
                }

                // Without a request key no result is posted, but the dialog still dismisses.
                getResultRequestKey()?.let {
                    setFragmentResult(
                        it,
                        Bundle().apply {
                            putSerializable("result_option", option)
                            putString("result_input", inputText)
                            putBundle("additional_args", additionalArgs)
                        },
                    )
                }

                onDismiss()
            }
            else -> onDismiss()
        }
    }

    override fun onDestroyView() {
        inputText?.text = null
        inputText = null
        super.onDestroyView()
    }

    private fun showWarningMessage() {
        context?.let { context ->
            inputMandatoryWarningToast?.cancel()
            inputMandatoryWarningToast = Toast.makeText(
                context,
                TranslationUtil.getString(context, getInputMandatoryWarningResId()),
                Toast.LENGTH_SHORT,
            ).also { it.show() }
        }
    }

    companion object {
        /**
         * Of these keys, only the input ones and the request key are read in this class.
         */
        fun generateArgs(
            @StringRes titleResId: Int,
            @StringRes messageResId: Int,
            @StringRes inputHintResId: Int,
            inputMandatory: Boolean,
            @StringRes inputMandatoryWarningResId: Int,
            options: List<Option>,
            resultRequestKey: String?,
            additionalArgs: Bundle?,
            isCancelable: Boolean,
            inputType: Int = InputType.TYPE_CLASS_TEXT,
        ): Bundle {
            return Bundle().apply {
                putString(FlexDialogNew.ARGS_RESULT_REQUEST_KEY, resultRequestKey)
                putInt("title_res_id", titleResId)
                putInt("message_res_id", messageResId)
                putInt("input_hint_res_id", inputHintResId)
                putBoolean("input_mandatory", inputMandatory)
                putInt("input_mandatory_warning_res_id", inputMandatoryWarningResId)
                // Copied into an ArrayList because putSerializable needs a Serializable value and
                // List is only an interface.
                putSerializable("options", ArrayList(options))
                putBundle("additional_args", additionalArgs)
                putBoolean("is_cancelable", isCancelable)
                putInt("input_type", inputType)
            }
        }
    }
}
