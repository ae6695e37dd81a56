/*
 * Shows a small popup of sort-order radio buttons at an anchor view's position in the window.
 * Picking a button writes that order to SpacesPresenter.sortOrder, asks the host activity to
 * re-sort if it is a SortObservable, and closes the dialog. The arguments should come from
 * generateArgs, which stores the anchor's coordinates and the current order. onCreateDialog reads
 * the coordinates to place the window, and onViewCreated reads the order to pre-check the matching
 * button.
 */
package si.peldero.facility.main

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment

import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.with
import si.peldero.facility.R
import si.peldero.facility.common.list.SortObservable
import si.peldero.facility.spaces.SpacesPresenter
import si.peldero.facility.spaces.SpacesPresenter.SortOrder

class SpacesSortingDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PopupDialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCanceledOnTouchOutside(true)
            window?.let { window ->
                val location = arguments?.getIntArray(ARG_LOCATION) ?: IntArray(2)
                window.attributes = window.attributes.apply {
                    x = location[0]
                    y = location[1]
                    // x and y are offsets from the gravity corner, so combining top and start with
                    // the imported with helper makes them count from the top-left.
                    gravity = Gravity.TOP with Gravity.START
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_spaces_sorting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val radioGroup = view.findViewById<RadioGroup>(R.id.sort_radio_group)
        val sortingDefault = view.findViewById<RadioButton>(R.id.sorting_default)
        val sortingPriority = view.findViewById<RadioButton>(R.id.sorting_priority)

        val buttons = mapOf(
            sortingDefault to SortOrder.Default,
            sortingPriority to SortOrder.Priority
        )

        // This is compared with each SortOrder by equality. If it is missing, it is null, so no
        // button starts checked.
        val currentFilter = arguments?.getSerializable(ARG_CURRENT_SORT_ORDER)

        // Here text is the SortOrder paired with each button, not a label.
        for ((radio, text) in buttons) {
            radio.setOnClickListener {
                notifyObservable(text)
            }
            // The button label comes from the order's titleResId, so the layout text is
            // overwritten.
            radio.text = TranslationUtil.getString(radio.context, text.titleResId)
            if (currentFilter == text) {
                radioGroup.check(radio.id)
            }
        }
    }

    private fun notifyObservable(text: SortOrder) {
        // The shared order is set before sort() so that the activity re-sorts with the new value.
        SpacesPresenter.sortOrder = text
        (activity as? SortObservable)?.sort()
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private const val ARG_LOCATION = "location"
        private const val ARG_CURRENT_SORT_ORDER = "currentSortOrder"

        fun generateArgs(currentSortOrder: SortOrder, anchor: View): Bundle {
            return Bundle().apply {
                val location = IntArray(2)
                // This fills [x, y] with the anchor's top-left in window coordinates. For example,
                // an anchor at (40, 120) puts the dialog's top-left at (40, 120).
                anchor.getLocationInWindow(location)
                putIntArray(ARG_LOCATION, location)
                putSerializable(ARG_CURRENT_SORT_ORDER, currentSortOrder)
            }
        }
    }
}
