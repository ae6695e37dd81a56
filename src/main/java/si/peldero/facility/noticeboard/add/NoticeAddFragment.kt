/*
 * Drives a screen for composing a broadcast notice. The message text and the list of recipient IDs
 * live in this fragment and are handed to NoticeAddAdapter as lambdas, so the list items read and
 * update them directly. Recipients come back from SelectUsersActivity through an activity-result
 * launcher and are pushed into a BehaviorRelay. They are applied to userList once showData has
 * subscribed. The confirm callback checks both fields before noticeAddPresenter.newMessage sends
 * them, and the presenter is attached in injectDependencies and detached in onDestroy.
 */
package si.peldero.facility.noticeboard.add

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.common.models.IUserGroup
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersActivity

class NoticeAddFragment : FlexListFragment(), NoticeAddContract.View {
   @Inject
   lateinit var noticeAddPresenter: NoticeAddPresenter
   private var recyclerCard: CardView? = null
   private var message: String? = null
   /**
    * BehaviorRelay keeps the latest selection and replays it to a new subscriber, so a result that
    * arrives before showData subscribes is still applied.
    */
   private val selectUsersRelay: BehaviorRelay<List<SelectedStateHandler.SavedState>> = BehaviorRelay.create()
   private var selectUsersDisposable: Disposable? = null
   private val selectUsers = registerForActivityResult(SelectUsersActivity.ResultContract()) { users ->
      if (users != null) {
         selectUsersRelay.accept(users)
      }
   }
   private var userList: MutableList<Long> = mutableListOf()
   override val adapter = NoticeAddAdapter(
      { message },
      { noticeAddPresenter.userList },
      { text -> message = text },
      {
         // Non-admin users may only pick recipients from the admin group
         val notificationOnly = noticeAddPresenter.defaultUser?.userGroup?.isAdminGroup() == false
         // The current IDs are passed as preselected items, with each ID also given in string
         // form.
         val selectedUsers = userList.map { SelectedStateHandler.SavedState(it, it.toString()) }
         selectUsers.launch(SelectUsersActivity.IntentParams(selectedUsers = selectedUsers, visibleUserGroups = if (notificationOnly) listOf(IUserGroup.adminGroupId()) else null))
      },
      { userId -> userList.removeAll { it == userId } },
      {
         // Blank text is rejected first; the view holder reports an emptied field as null, which
         // isNullOrBlank also catches.
         if (message.isNullOrBlank())
            context?.let { Toast.makeText(it, R.string.generic_type_a_message, Toast.LENGTH_SHORT).show() }
         else if (userList.isEmpty()) {
            context?.let { Toast.makeText(it, R.string.add_user, Toast.LENGTH_SHORT).show() }
         } else {
            (activity?.application as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.CREATE, AnalyticsKeys.Type.BROADCAST_MESSAGE, AnalyticsKeys.SubType.CONFIRM_BUTTON)
            // The preceding blank check ensures message is non-null here, and the screen closes
            // only from the presenter's completion callback.
            noticeAddPresenter.newMessage(message!!, userList) {
               activity?.onBackPressed()
            }
         }
      },
      { activity?.onBackPressed() }
   )

   override fun getLayoutId() = R.layout.fragment_flex_list_add

   override val isSearchable = false

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      // The card stays hidden until onAdapterDataChanged first reports items.
      recyclerCard = view.findViewById<CardView>(R.id.recyclerCard)?.also { it.visibility = View.GONE }
      super.onViewCreated(view, savedInstanceState)
   }

   override fun injectDependencies() {
      FacilityApplication.observableComponent.inject(this)
      noticeAddPresenter.attachView(this)
   }

   override fun initUI(context: Context, bundle: Bundle?) {
      noticeAddPresenter.getData()
   }

   override fun showData() {
      context?.let {
         adapter.initAddMessageItems(it, userList)
         usersSubscribe()
      }
   }

   override suspend fun onAdapterDataChanged(itemCount: Int, filteredItems: List<FlexListAdapter.DataItem>) {
      recyclerCard?.visibility = View.VISIBLE
      super.onAdapterDataChanged(itemCount, filteredItems)
   }

   override fun invalidateToolbarTitle() {
      activity?.let { it.title = TranslationUtil.getString(it, R.string.fc_new) }
   }

   override fun showError(cause: Throwable) {
      context?.let { Toast.makeText(it, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show() }
   }

   override fun onDestroyView() {
      recyclerCard = null
      super.onDestroyView()
   }

   override fun onDestroy() {
      selectUsersDisposable?.dispose()
      selectUsersDisposable = null
      noticeAddPresenter.detachView()
      super.onDestroy()
   }

   private fun usersSubscribe() {
      selectUsersDisposable = selectUsersRelay.subscribe {
         // Each emission replaces userList with a fresh list of the selected IDs rather than
         // merging, so removals made in the picker are kept.
         userList = it.map { item -> item.id }.toMutableList()
         adapter.updateUserItem(userList)
      }
   }
}
