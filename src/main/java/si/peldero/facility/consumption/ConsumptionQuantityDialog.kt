/*
 * Shows a numeric keypad dialog where the user builds a whole-number quantity for one item and
 * reports it when confirmed. generateArgs packs the item id, name, starting quantity, maximum and
 * an optional tag, and onViewCreated reads them back. onViewCreated then restores or seeds the
 * displayed text and routes every key through one shared click listener that appends a digit,
 * deletes or submits. While the dialog is resumed, a text watcher passes each entry to
 * checkAmount, which turns the text red and disables the confirm key when the number is above the
 * maximum. Confirming notifies the parent fragment, or else the activity, through whichever of the
 * two listener interfaces it implements, then dismisses.
 */
package si.peldero.facility.consumption

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialog
import si.peldero.facility.tasks.materialconsumption.AssignmentConsumptionQuantityListener
import si.peldero.facility.util.setImageTintRes
import si.peldero.facility.util.setTextColorRes

class ConsumptionQuantityDialog: FlexDialog() {
    override val layoutResId: Int = R.layout.consumption_quantiity_dialog
    override val titleResId: Int = 0
    override val titleText: String?
        get() = arguments?.getString(EXTRA_ITEM_NAME)

    private var consumptionQuantity: TextView? = null
    private var keypadZero: View? = null
    private var keypadOne: View? = null
    private var keypadTwo: View? = null
    private var keypadThree: View? = null
    private var keypadFour: View? = null
    private var keypadFive: View? = null
    private var keypadSix: View? = null
    private var keypadSeven: View? = null
    private var keypadEight: View? = null
    private var keypadNine: View? = null
    private var keypadDelete: View? = null
    private var keypadOK: ImageView? = null

    /**
     * Inclusive upper bound for the entered amount; if the argument is absent it stays 0, so any
     * positive entry is flagged.
     */
    private var maxQuantity: Int = 0
    private var textWatcher: TextWatcher? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments there is no item to edit, so setup stops before any key gets a
        // listener.
        if (arguments == null) {
            onDestroy()
            return
        }

        val itemId = arguments?.getLong(EXTRA_ITEM_ID) ?: 0
        val itemName = arguments?.getString(EXTRA_ITEM_NAME) ?: ""
        val currentQuantity = arguments?.getInt(EXTRA_QUANTITY) ?: 0
        maxQuantity = arguments?.getInt(EXTRA_MAX_QUANTITY) ?: 0
        val addonTag = arguments?.getString(EXTRA_TAG) ?:""

        // Digit keys are matched by type (TextView) before the id checks, so a key is only treated
        // as OK or delete if it is not a TextView; e.g. text "12" plus key "5" becomes "125".
        val consumptionKeypadListener = View.OnClickListener { view ->
            consumptionQuantity?.run {
                val quantity = this.text
                when {
                    view is TextView -> {
                        // Plain concatenation keeps leading zeros: "0" then "7" shows "07", which
                        // toIntOrNull still reads as 7.
                        text = String.format("%s%s", quantity, view.text)
                    }
                    keypadOK != null && view.id == keypadOK?.id -> {
                        // Empty or unparsable text submits 0.
                        val intValue = quantity.toString().toIntOrNull() ?: 0
                        // consumption listener
                        (parentFragment as? ConsumptionQuantityListener
                            ?: activity as? ConsumptionQuantityListener)?.consumptionItemQuantityChanged(
                            itemId,
                            intValue,
                            itemName,
                            maxQuantity
                        )
                        // assignments listener
                        (parentFragment as? AssignmentConsumptionQuantityListener
                            ?: activity as? AssignmentConsumptionQuantityListener)?.chosenQuantity(
                            if (addonTag.isEmpty()) itemId else null,
                            intValue,
                            if (addonTag.isNotEmpty()) addonTag else null,
                            addonTag.isNotEmpty(),
                            itemName
                        )
                        onDismiss()
                    }
                    keypadDelete != null && view.id == keypadDelete?.id -> {
                        // Deleting from empty text leaves it empty.
                        text = quantity.dropLast(1)
                    }
                }
            }
        }

        consumptionQuantity = view.findViewById(R.id.consumption_quantity)
        consumptionQuantity?.run {
            // Restore saved quantity, otherwise show the initial quantity unless it is zero
            val restoredQuantity = if (savedInstanceState != null) {
                savedInstanceState.getString(EXTRA_SAVED_QUANTITY)
            } else {
                if (currentQuantity == 0) {
                    null
                } else currentQuantity.toString()
            }

            // A null text shows an empty field, so a zero starting quantity appears blank instead
            // of "0".
            text = restoredQuantity
        }

        keypadZero = view.findViewById<View>(R.id.keypad_zero).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadOne = view.findViewById<View>(R.id.keypad_one).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadTwo = view.findViewById<View>(R.id.keypad_two).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadThree = view.findViewById<View>(R.id.keypad_three).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadFour = view.findViewById<View>(R.id.keypad_four).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadFive = view.findViewById<View>(R.id.keypad_five).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadSix = view.findViewById<View>(R.id.keypad_six).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadSeven = view.findViewById<View>(R.id.keypad_seven).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadEight = view.findViewById<View>(R.id.keypad_eight).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadNine = view.findViewById<View>(R.id.keypad_nine).apply {
            setOnClickListener(consumptionKeypadListener)
        }
        keypadDelete = view.findViewById<View>(R.id.keypad_delete).apply {
            setOnClickListener(consumptionKeypadListener)

            // Long-press clears the whole entry; returning true consumes the press so no click
            // follows.
            setOnLongClickListener {
                consumptionQuantity?.text = null
                true
            }
        }
        keypadOK = view.findViewById<ImageView>(R.id.keypad_ok).apply {
            setOnClickListener(consumptionKeypadListener)
        }

        // The watcher is only attached in onResume, so this call checks the restored or initial
        // value; e.g. max 5 with restored "8" starts red with OK disabled.
        checkAmount(consumptionQuantity?.text.toString().toIntOrNull())
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeTextWatcher in onPause, so the watcher exists only while the dialog is
        // resumed.
        addTextWatcher()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The raw text is saved, including an over-maximum entry, so onViewCreated restores
        // exactly what was typed.
        val savedQuantity = consumptionQuantity?.text?.toString()
        outState.putString(EXTRA_SAVED_QUANTITY, savedQuantity)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        removeTextWatcher()
        super.onPause()
    }

    override fun onDestroyView() {
        // Drops every view reference and click listener so the fragment keeps no views after its
        // view is destroyed.
        consumptionQuantity = null
        keypadZero?.setOnClickListener(null)
        keypadZero = null
        keypadOne?.setOnClickListener(null)
        keypadOne = null
        keypadTwo?.setOnClickListener(null)
        keypadTwo = null
        keypadThree?.setOnClickListener(null)
        keypadThree = null
        keypadFour?.setOnClickListener(null)
        keypadFour = null
        keypadFive?.setOnClickListener(null)
        keypadFive = null
        keypadSix?.setOnClickListener(null)
        keypadSix = null
        keypadSeven?.setOnClickListener(null)
        keypadSeven = null
        keypadEight?.setOnClickListener(null)
        keypadEight = null
        keypadNine?.setOnClickListener(null)
        keypadNine = null
        keypadDelete?.setOnClickListener(null)
        keypadDelete = null
        keypadOK?.setOnClickListener(null)
        keypadOK = null
        super.onDestroyView()
    }

    /**
     * A null amount (empty text) counts as within range; with maxQuantity 10, 11 turns red and
     * disables OK, while 10 turns blue and enables it.
     */
    private fun checkAmount(amount: Int?) {
        if (amount != null && amount > maxQuantity) {
            consumptionQuantity?.run {
                setTextColorRes(R.color.red)
            }

            keypadOK?.run {
                isEnabled = false
                setImageTintRes(R.color.gray_dark)
            }
        } else {
            consumptionQuantity?.run {
                setTextColorRes(R.color.blue_dark)
            }

            keypadOK?.run {
                // Tint is reapplied only when OK goes from disabled to enabled.
                if (!isEnabled) {
                    isEnabled = true
                    setImageTintRes(R.color.blue_dark)
                }
            }
        }
    }

    private fun addTextWatcher() {
        // Removing first keeps repeated onResume calls from stacking duplicate watchers.
        removeTextWatcher()

        textWatcher = consumptionQuantity?.let { textView ->
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {}

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int
                ) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    // Keypad edits replace the whole text, so count is the new length; "12"
                    // becoming "1" gives count 1 and is rechecked, while clearing to empty gives
                    // count 0 and is not.
                    if (count > 0) {
                        checkAmount(charSequence.toString().toIntOrNull())
                    }
                }
            }.also { textView.addTextChangedListener(it) }
        }
    }

    private fun removeTextWatcher() {
        textWatcher?.let {
            consumptionQuantity?.removeTextChangedListener(it)
        }
        textWatcher = null
    }

    companion object {
        /**
         * Bundle keys shared by generateArgs, onViewCreated and the saved instance state.
         */
        private const val EXTRA_ITEM_ID = "item_id"
        private const val EXTRA_ITEM_NAME = "item_name"
        private const val EXTRA_QUANTITY = "quantity"
        private const val EXTRA_MAX_QUANTITY = "max_quantity"
        private const val EXTRA_SAVED_QUANTITY = "extra_saved_quantity"
        private const val EXTRA_TAG = "addon_tag"

        /**
         * With the default empty tag the confirmed quantity is reported against the item id; a
         * non-empty tag is reported in place of the id.
         */
        fun generateArgs(
            itemId: Long,
            itemName: String,
            quantity: Int,
            maxQuantity: Int,
            tag: String = ""
        ): Bundle {
            val args = Bundle()
            args.putLong(EXTRA_ITEM_ID, itemId)
            args.putString(EXTRA_ITEM_NAME, itemName)
            args.putInt(EXTRA_QUANTITY, quantity)
            args.putInt(EXTRA_MAX_QUANTITY, maxQuantity)
            args.putString(EXTRA_TAG, tag)
            return args
        }
    }
}
