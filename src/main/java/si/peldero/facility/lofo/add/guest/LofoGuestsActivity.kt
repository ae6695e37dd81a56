/*
 * Hosts a guest picker, optionally scoped to a space, and returns the confirmed guests through an
 * activity-result contract. Callers hand an IntentParams to ResultContract, which splits it into
 * separate space and guest extras. The activity reads those extras back to build
 * LofoGuestsFragment. On confirmation, onGuestsConfirmed writes the list under the guests key and
 * finishes.
 */
package si.peldero.facility.lofo.add.guest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import androidx.activity.result.contract.ActivityResultContract

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment

class LofoGuestsActivity : BaseConfirmActivity() {

    private val spaceId: Long?
        get() {
            // A missing extra reads as 0, and any id of 0 or below becomes null, so only positive
            // space ids get through; for example, -5 gives null.
            return intent.getLongExtra(EXTRA_SPACE_ID, 0).takeIf { it > 0 }
        }

    private val selectedGuests: ArrayList<SelectGuestsFragment.SavedDataItem>?
        get() = intent.getParcelableArrayListExtra(EXTRA_SELECTED_GUESTS)

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.guests)

    override fun createFragment(): LofoGuestsFragment {
        return LofoGuestsFragment.newInstance(spaceId, selectedGuests)
    }

    /**
     * The list may be empty and is still returned with RESULT_OK.
     */
    fun onGuestsConfirmed(selectedGuests: ArrayList<SelectGuestsFragment.SavedDataItem>) {
        val data = Intent().apply {
            putParcelableArrayListExtra(EXTRA_SELECTED_GUESTS, selectedGuests)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    data class IntentParams(
        val spaceId: Long?,
        val selectedGuests: List<SelectGuestsFragment.SavedDataItem>?,
    ) : Parcelable {

        /**
         * Each nullable field is written as an int flag, 1 or 0, followed by its data only when
         * the flag is 1; the guests also write their count before the items. createFromParcel must
         * read in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (spaceId != null) {
                parcel.writeInt(1)
                parcel.writeLong(spaceId)
            } else {
                parcel.writeInt(0)
            }
            if (selectedGuests != null) {
                parcel.writeInt(1)
                parcel.writeInt(selectedGuests.size)
                selectedGuests.forEach {
                    parcel.writeParcelable(it, flags)
                }
            } else {
                parcel.writeInt(0)
            }
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<IntentParams> {
            override fun createFromParcel(parcel: Parcel): IntentParams {
                // Reads back in write order, and any nonzero flag means present. For example, flag
                // 1, count 2 and two items give a list of two, while flag 0 gives null.
                return IntentParams(
                    parcel.readInt().takeIf { it != 0 }?.let { parcel.readLong() },
                    parcel.readInt().takeIf { it != 0 }?.let { length ->
                        (0 until length).map {
                            // The class loader of IntentParams is used to resolve the item class.
                            parcel.readParcelable<SelectGuestsFragment.SavedDataItem>(
                                IntentParams::class.java.classLoader
                            ) as SelectGuestsFragment.SavedDataItem
                        }
                    },
                )
            }

            override fun newArray(size: Int): Array<IntentParams?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<IntentParams> = Creator()
        }
    }

    class ResultContract : ActivityResultContract<LofoGuestsActivity.IntentParams, List<SelectGuestsFragment.SavedDataItem>?>() {
        override fun createIntent(context: Context, input: IntentParams): Intent {
            return Intent(context, LofoGuestsActivity::class.java).apply {
                // Null fields are left out, so the activity's getters read them back as null.
                input.spaceId?.let {
                    putExtra(EXTRA_SPACE_ID, it)
                }
                input.selectedGuests?.let {
                    // Copied into an ArrayList because putParcelableArrayListExtra requires one.
                    putParcelableArrayListExtra(EXTRA_SELECTED_GUESTS, ArrayList(it))
                }
            }
        }

        /**
         * A cancel or missing data gives null, which is distinct from an empty confirmed list.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<SelectGuestsFragment.SavedDataItem>? {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getParcelableArrayListExtra(EXTRA_SELECTED_GUESTS)
            } else null
        }

    }

    companion object {
        private const val EXTRA_SPACE_ID = "EXTRA_SPACE_ID"
        private const val EXTRA_SELECTED_GUESTS = "EXTRA_SELECTED_GUESTS"
    }
}
