/*
 * Lets a caller pick users on a screen and get the picked entries back as an activity result.
 * ResultContract turns an IntentParams into intent extras. The activity reads those extras back
 * through its getters and hands them to SelectUsersFragment. When the fragment confirms,
 * onUsersConfirmed puts the selection under the same extra key, sets RESULT_OK and finishes, and
 * parseResult then reads it back for the caller. IntentParams can also flatten itself into a
 * Parcel and rebuild itself from one.
 */
package si.peldero.facility.common.list.selectable.impl.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContract
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class SelectUsersActivity : BaseConfirmActivity() {
    /**
     * Each getter reads the launching intent again on every access rather than caching. A missing
     * extra gives null, and shouldSeeSelf falls back to false. The arrays become lists again here
     * because ResultContract stores them as LongArray.
     */
    private val visibleUserGroups: List<Long>? get() = intent?.getLongArrayExtra(EXTRA_VISIBLE_USER_GROUPS)?.toList()
    private val shouldSeeSelf: Boolean get() = intent?.getBooleanExtra(EXTRA_SHOULD_SEE_SELF, false) == true
    private val ignoredUsers: List<Long>? get() = intent?.getLongArrayExtra(EXTRA_IGNORED_USERS)?.toList()
    private val ignoredUserGroups: List<Long>? get() = intent?.getLongArrayExtra(EXTRA_IGNORED_USER_GROUPS)?.toList()
    private val selectedUsers: ArrayList<SelectedStateHandler.SavedState>? get() = intent.getParcelableArrayListExtra(EXTRA_SELECTED_USERS)

    companion object {
        private const val EXTRA_VISIBLE_USER_GROUPS = "EXTRA_VISIBLE_USER_GROUPS"
        private const val EXTRA_SHOULD_SEE_SELF = "EXTRA_SHOULD_SEE_SELF"
        private const val EXTRA_IGNORED_USERS = "EXTRA_IGNORED_USERS"
        private const val EXTRA_IGNORED_USER_GROUPS = "EXTRA_IGNORED_USER_GROUPS"
        private const val EXTRA_SELECTED_USERS = "EXTRA_SELECTED_USERS"
    }

    /**
     * Launch input for ResultContract. Every field except selectedUsers has a default, so callers
     * must always pass selectedUsers, even if only as null.
     */
    data class IntentParams(
        val visibleUserGroups: List<Long>? = null,
        val shouldSeeSelf: Boolean = false,
        val ignoredUsers: List<Long>? = null,
        val ignoredUserGroups: List<Long>? = null,
        val selectedUsers: List<SelectedStateHandler.SavedState>?
    ) : Parcelable {
        // Reads the fields in the same order as writeToParcel writes them
        constructor(input: Parcel): this (
            visibleUserGroups = if (input.readInt() != 0) {
                // A nonzero marker int means the list was present. The next int is its length,
                // followed by that many longs, so an empty list comes back as an empty list rather
                // than null.
                val list = mutableListOf<Long>()
                repeat(input.readInt()) {
                    list.add(input.readLong())
                }

                list
            } else null,
            shouldSeeSelf = input.readInt() != 0,
            ignoredUsers = if (input.readInt() != 0) {
                val list = mutableListOf<Long>()
                repeat(input.readInt()) {
                    list.add(input.readLong())
                }

                list
            } else null,
            ignoredUserGroups = if (input.readInt() != 0) {
                val list = mutableListOf<Long>()
                repeat(input.readInt()) {
                    list.add(input.readLong())
                }

                list
            } else null,
            selectedUsers = if (input.readInt() != 0) {
                val list = mutableListOf<SelectedStateHandler.SavedState>()
                repeat(input.readInt()) {
                    // Each element is read with its own CREATOR, matching writeToParcel, which
                    // calls writeToParcel on each element directly instead of writeParcelable. No
                    // class name is stored between elements.
                    list.add(SelectedStateHandler.SavedState.CREATOR.createFromParcel(input))
                }

                list
            } else null
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Each list is written as marker 1, then its size, then its elements, or as a single 0
            // when it is null. For example, visibleUserGroups = [5, 7] writes 1, 2, 5L, 7L, while
            // null writes just 0. The Parcel constructor depends on this exact order of fields.
            if (visibleUserGroups != null) {
                parcel.writeInt(1)
                parcel.writeInt(visibleUserGroups.size)
                visibleUserGroups.forEach {
                    parcel.writeLong(it)
                }
            } else {
                parcel.writeInt(0)
            }
            // The boolean is stored as the int 1 or 0 and read back by comparing it with 0.
            parcel.writeInt(if (shouldSeeSelf) 1 else 0)

            if (ignoredUsers != null) {
                parcel.writeInt(1)
                parcel.writeInt(ignoredUsers.size)
                ignoredUsers.forEach {
                    parcel.writeLong(it)
                }
            } else {
                parcel.writeInt(0)
            }

            if (ignoredUserGroups != null) {
                parcel.writeInt(1)
                parcel.writeInt(ignoredUserGroups.size)
                ignoredUserGroups.forEach {
                    parcel.writeLong(it)
                }
            } else {
                parcel.writeInt(0)
            }

            if (selectedUsers != null) {
                parcel.writeInt(1)
                parcel.writeInt(selectedUsers.size)
                selectedUsers.forEach {
                    it.writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<IntentParams> {
            override fun createFromParcel(parcel: Parcel): IntentParams {
                return IntentParams(parcel)
            }

            override fun newArray(size: Int): Array<IntentParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Maps IntentParams to intent extras, and maps the finished activity's result back to the
     * selected entries.
     */
    class ResultContract : ActivityResultContract<IntentParams, ArrayList<SelectedStateHandler.SavedState>?>() {
        override fun createIntent(context: Context, input: IntentParams): Intent {
            return Intent(context, SelectUsersActivity::class.java).apply {
                // A null list is left out of the intent, and the activity's getter then reads it
                // back as null. shouldSeeSelf is always written.
                input.visibleUserGroups?.let { visibleUserGroups ->
                    putExtra(EXTRA_VISIBLE_USER_GROUPS, visibleUserGroups.toLongArray())
                }

                putExtra(EXTRA_SHOULD_SEE_SELF, input.shouldSeeSelf)

                input.ignoredUsers?.let { ignoredUsers ->
                    putExtra(EXTRA_IGNORED_USERS, ignoredUsers.toLongArray())
                }

                input.ignoredUserGroups?.let { ignoredUserGroups ->
                    putExtra(EXTRA_IGNORED_USER_GROUPS, ignoredUserGroups.toLongArray())
                }

                // The list is copied into a new ArrayList because putParcelableArrayListExtra only
                // accepts an ArrayList.
                input.selectedUsers?.let { selectedUsers ->
                    putParcelableArrayListExtra(EXTRA_SELECTED_USERS, ArrayList(selectedUsers))
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<SelectedStateHandler.SavedState>? {
            // A cancel or any other non-OK code gives null. An OK result with no intent, or with
            // no selection extra, also gives null.
            return if (resultCode != Activity.RESULT_OK) {
                null
            } else {
                intent?.getParcelableArrayListExtra(EXTRA_SELECTED_USERS)
            }
        }
    }

    override fun getScreenTitle(): String {
        return TranslationUtil.getString(this, R.string.select_user)
    }

    override fun createFragment(): SelectUsersFragment {
        // The intent values are passed straight on, so the fragment sees the same filters and
        // initial selection that the caller asked for.
        return SelectUsersFragment.newInstance(visibleUserGroups, shouldSeeSelf, ignoredUsers, ignoredUserGroups, selectedUsers)
    }

    fun onUsersConfirmed(selectedUsers: ArrayList<SelectedStateHandler.SavedState>) {
        val intent = Intent().apply {
            putParcelableArrayListExtra(EXTRA_SELECTED_USERS, selectedUsers)
        }

        // The result must be set before finish so that parseResult receives RESULT_OK together
        // with the selection under EXTRA_SELECTED_USERS.
        setResult(Activity.RESULT_OK, intent)

        finish()
    }
}
