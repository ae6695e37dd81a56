/*
 * Shows users grouped under their user groups as an expandable list in which individual users can
 * be ticked. Filters and the initial selection arrive as fragment arguments built by newInstance
 * or generateArguments. initUI forwards them to the injected presenter's loadUsers. showData, the
 * contract's callback, turns the grouped users into parent and child items for the adapter.
 * Confirmed items pass through onItemsConfirmed to onUsersConfirmed, which by default hands them
 * to the hosting SelectUsersActivity.
 */
package si.peldero.facility.common.list.selectable.impl.user

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import si.peldero.common.models.FlexUser
import si.peldero.common.models.UserGroup
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.expandable.CommonExpandableSelectableFragment
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableChildDataItem
import si.peldero.facility.common.list.selectable.impl.expandable.CommonSelectableParentDataItem
import si.peldero.facility.util.getFullName

open class SelectUsersFragment : CommonExpandableSelectableFragment(), SelectUsersContract.View {
    /**
     * Both are set in initUI and read in showData. Because they are lateinit, they must be set
     * before any call to showData, or reading them throws.
     */
    private lateinit var unknownText: String
    private lateinit var languageId: String

    /**
     * These getters read the arguments fresh on each access. Absent keys give null, and
     * shouldSeeSelf defaults to false.
     */
    private val visibleUserGroups: List<Long>? get() = arguments?.getLongArray(EXTRA_VISIBLE_USER_GROUPS)?.toList()
    private val shouldSeeSelf: Boolean get() = arguments?.getBoolean(EXTRA_SHOULD_SEE_SELF, false) == true
    private val ignoredUsers: List<Long>? get() = arguments?.getLongArray(EXTRA_IGNORED_USERS)?.toList()
    private val ignoredUserGroups: List<Long>? get() = arguments?.getLongArray(EXTRA_IGNORED_USER_GROUPS)?.toList()
    private val selectedUsers: ArrayList<SelectedStateHandler.SavedState>? get() = arguments?.getParcelableArrayList(EXTRA_SELECTED_ITEMS)

    @Inject
    lateinit var presenter: SelectUsersPresenter

    companion object {
        private const val EXTRA_VISIBLE_USER_GROUPS = "EXTRA_VISIBLE_USER_GROUPS"
        private const val EXTRA_SHOULD_SEE_SELF = "EXTRA_SHOULD_SEE_SELF"
        private const val EXTRA_IGNORED_USERS = "EXTRA_IGNORED_USERS"
        private const val EXTRA_IGNORED_USER_GROUPS = "EXTRA_IGNORED_USER_GROUPS"
        private const val EXTRA_SELECTED_ITEMS = "EXTRA_SELECTED_ITEMS"

        /**
         * Builds the fragment with arguments from generateArguments.
         * SelectUsersActivity.createFragment uses it.
         */
        fun newInstance(
            visibleUserGroups: List<Long>?,
            shouldSeeSelf: Boolean,
            ignoredUsers: List<Long>?,
            ignoredUserGroups: List<Long>?,
            selectedUsers: ArrayList<SelectedStateHandler.SavedState>?
        ): SelectUsersFragment {
            return SelectUsersFragment().also {
                it.arguments = generateArguments(
                    visibleUserGroups = visibleUserGroups,
                    shouldSeeSelf = shouldSeeSelf,
                    ignoredUsers = ignoredUsers,
                    ignoredUserGroups = ignoredUserGroups,
                    selectedUsers = selectedUsers
                )
            }
        }

        fun generateArguments(
            visibleUserGroups: List<Long>? = null,
            shouldSeeSelf: Boolean = false,
            ignoredUsers: List<Long>? = null,
            ignoredUserGroups: List<Long>? = null,
            selectedUsers: ArrayList<SelectedStateHandler.SavedState>?
        ): Bundle {
            // The base class creates the Bundle that holds the selected entries, and the filters
            // are added to it afterwards. A null list is left out, while shouldSeeSelf is always
            // stored.
            return CommonExpandableSelectableFragment.generateArguments(selectedUsers).also {
                visibleUserGroups?.let { visibleUserGroups ->
                    it.putLongArray(EXTRA_VISIBLE_USER_GROUPS, visibleUserGroups.toLongArray())
                }

                ignoredUsers?.let { ignoredUsers ->
                    it.putLongArray(EXTRA_IGNORED_USERS, ignoredUsers.toLongArray())
                }

                ignoredUserGroups?.let { ignoredUserGroups ->
                    it.putLongArray(EXTRA_IGNORED_USER_GROUPS, ignoredUserGroups.toLongArray())
                }

                it.putBoolean(EXTRA_SHOULD_SEE_SELF, shouldSeeSelf)
            }
        }
    }

    /**
     * Open so that subclasses can route confirmations elsewhere. If the host is not a
     * SelectUsersActivity, the safe cast yields null and nothing happens.
     */
    open fun onUsersConfirmed(users: ArrayList<SelectedStateHandler.SavedState>) {
        (activity as? SelectUsersActivity)?.onUsersConfirmed(users)
    }

    override fun getLayoutManager(context: Context): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun injectDependencies() {
        // Injection has to come first because attachView is called on the injected presenter, and
        // reading the lateinit field before inject would throw.
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        super.initUI(context, savedInstanceState)

        // Both values are set before loadUsers because showData reads them when it builds item
        // titles.
        languageId = sharedPreferences.getLanguageId()
        unknownText = TranslationUtil.getString(context, R.string.unknown)

        presenter.loadUsers(
            visibleUserGroups = visibleUserGroups,
            shouldSeeSelf = shouldSeeSelf,
            ignoredUsers = ignoredUsers,
            ignoredUserGroups = ignoredUserGroups,
            savedInstanceState = savedInstanceState
        )
    }

    override fun showData(data: Map<UserGroup, List<FlexUser>>, savedSelectedUsers: Bundle?) {
        val context = context
        adapter.initParentDataItems(savedInstanceState = savedSelectedUsers) {
            val selectedUsers = selectedUsers
            // mapNotNull drops every group whose id is null. Each parent starts unselected. A user
            // is marked selected when its id matches any entry in the selection from the
            // arguments. For example, with selected ids [3], a group holding users 3 and 4 yields
            // children marked true and false.
            data.mapNotNull { userGroup ->
                userGroup.key.id?.let { id ->
                    CommonSelectableParentDataItem(
                        id = id,
                        title = userGroup.key.getTitle(languageId).orEmpty(),
                        documentReferenceId = userGroup.key.documentReferenceId,
                        isSelected = false
                    ).also {
                        // If the fragment has no context when this runs, each user's name falls
                        // back to the unknown text loaded in initUI.
                        it.childList = userGroup.value.map { user ->
                            CommonSelectableChildDataItem(
                                user.id,
                                context?.let { user.getFullName(it) } ?: unknownText,
                                user.documentReferenceId,
                                selectedUsers?.any { it.id == user.id } == true
                            )
                        }.toMutableList()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The view is detached from the presenter before the base class finishes destruction.
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Sends the confirmed items through onUsersConfirmed, so a subclass can override just that
     * method.
     */
    override fun onItemsConfirmed(selectedItems: ArrayList<SelectedStateHandler.SavedState>) {
        onUsersConfirmed(selectedItems)
    }
}
