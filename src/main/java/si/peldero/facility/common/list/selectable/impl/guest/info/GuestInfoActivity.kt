/*
 * Hosts a confirm-style screen for editing one guest's details. A caller starts it through
 * ResultContract with a SavedDataItem, the activity hands that item to GuestInfoFragment, and
 * onGuestInfoConfirmed returns the edited item as a RESULT_OK extra and finishes.
 * notifyConfirmButton restyles the inherited confirm button between its enabled and disabled
 * looks.
 */
package si.peldero.facility.common.list.selectable.impl.guest.info

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment.SavedDataItem
import si.peldero.facility.util.setTextColorRes
import si.peldero.facility.util.tintBackgroundRes

class GuestInfoActivity : BaseConfirmActivity() {

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.lofo_guest_info)

    override val isSearchable get() = false

    /**
     * Read from the launching intent on every access. ResultContract always writes this extra, so
     * starting the activity another way without EXTRA_GUEST_INFO makes createFragment throw on the
     * !!.
     */
    private val guestInfo get() = intent.getParcelableExtra<SavedDataItem>(EXTRA_GUEST_INFO)

    override fun createFragment() = GuestInfoFragment.newInstance(guestInfo!!)

    fun onGuestInfoConfirmed(guestInfo: SavedDataItem) {
        val intent = Intent().apply { putExtra(EXTRA_GUEST_INFO, guestInfo) }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * When enabled, a tap first makes the button unclickable and then runs clickListener, so a
     * quick double tap cannot confirm twice. A later enabled call makes it clickable again,
     * because setOnClickListener sets the view clickable. The disabled branch keeps the old
     * listener but turns isEnabled off, and both branches make the button visible.
     */
    override fun notifyConfirmButton(isEnabled: Boolean, clickListener: () -> Unit) {
        confirmButton?.run {
            if (isEnabled) {
                tintBackgroundRes(R.color.teal_green)
                setTextColorRes(R.color.white)
                setOnClickListener { it.isClickable = false; clickListener() }
            } else {
                tintBackgroundRes(R.color.silver2)
                setTextColorRes(R.color.grayed_out_text)
            }
            this.isEnabled = isEnabled
            visibility = View.VISIBLE
        }
    }

    class ResultContract : ActivityResultContract<SavedDataItem, SavedDataItem?>() {
        override fun createIntent(context: Context, input: SavedDataItem): Intent {
            return Intent(context, GuestInfoActivity::class.java).apply {
                putExtra(EXTRA_GUEST_INFO, input)
            }
        }

        /**
         * Any result other than RESULT_OK, such as a back press, gives null, so null means nothing
         * was confirmed.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): SavedDataItem? {
            if (resultCode == RESULT_OK) {
                return intent?.getParcelableExtra(EXTRA_GUEST_INFO)
            }
            return null
        }
    }

    companion object {
        private const val EXTRA_GUEST_INFO = "EXTRA_GUEST_INFO"
    }
}
