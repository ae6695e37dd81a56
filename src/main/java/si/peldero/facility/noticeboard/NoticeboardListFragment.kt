/*
 * Shows the noticeboard as a list, or as a detail view of one notice when its arguments carry a
 * document reference id or a notification id. After injection the injected presenter is attached
 * to this view. `initUI` asks it for data, and it answers through `showData`, `batchItemChanges`
 * and `showError`. The adapter's callbacks open the detail and add screens, show the seen dialog
 * and keep the scroll position when items arrive at the top. The presenter is detached in
 * `onDestroy`.
 */
package si.peldero.facility.noticeboard

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.ScrollPosition
import si.peldero.facility.noticeboard.add.NoticeAddFragment
import si.peldero.facility.noticeboard.seen.NoticeSeenDialog
import si.peldero.facility.searchview.MaterialSearchView

class NoticeboardListFragment : FlexListFragment(), NoticeboardListContract.View,
    MaterialSearchView.SearchViewListener {

    @Inject
    lateinit var messageListPresenter: NoticeboardListPresenter

    override val emptyImageResId = R.drawable.ic_messaging

    private val documentReferenceId get() = arguments?.getString(EXTRA_DOCUMENT_REFERENCE_ID)
    /**
     * Read with -1 as the default, then mapped to null, so a missing id and a stored -1 both count
     * as absent.
     */
    private val notificationId: Long?
        get() = arguments?.getLong(EXTRA_NOTIFICATION_ID, -1)
            ?.takeIf { it != -1L }

    /**
     * Search is offered only in plain list mode, which makes this the exact opposite of
     * `isDetailed`.
     */
    override val isSearchable get() = documentReferenceId == null && notificationId == null

    private val isDetailed get() = documentReferenceId != null || notificationId != null

    override val showLoadingText = true

    /**
     * The presenter must be attached here, before `initUI` calls `getData`.
     */
    override fun injectDependencies() = FacilityApplication.observableComponent.run {
        inject(this@NoticeboardListFragment)
        messageListPresenter.attachView(this@NoticeboardListFragment)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? BaseUIActivity)?.setSearchListener(this)
        // `isDetailed` is passed along so the presenter can load either the whole list or the
        // single notice named by the arguments.
        messageListPresenter.getData(context, documentReferenceId, notificationId, isDetailed)
    }

    override fun invalidateToolbarTitle() {
        activity?.let { it.setTitle(TranslationUtil.getString(it, R.string.noticeboard)) }
    }

    override fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        super.onRecyclerViewCreated(recyclerView)

    }

    /**
     * The first callback opens a notice by pushing another instance of this fragment, built with
     * the `generateArgs` overload that matches `messageId`'s type.
     */
    override val adapter = NoticeboardListAdapter({ messageId, notificationId ->

        ((activity?.application) as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.BROADCAST_MESSAGE, AnalyticsKeys.SubType.FROM_LIST) {
            it.putLong("notification_id", notificationId)
        }

        val fragmentManager = this.parentFragmentManager
        val args: Bundle = generateArgs(messageId)
        // A fragment already under this tag is reused and given the new arguments instead of a
        // second instance being added.
        val showFragment: Fragment? = fragmentManager.findFragmentByTag(NOTICEBOARD_MESSAGE_FRAGMENT_TAG)
        // Do not open the same fragment twice.
        // do nothing if the fragment is currently visible.
        if (showFragment == null || !showFragment.isVisible) {
            val transaction = fragmentManager.beginTransaction()

            if (showFragment != null) {
                showFragment.arguments = args
                transaction.show(showFragment)
            } else {
                val fragment = NoticeboardListFragment()
                fragment.arguments = args
                transaction.add(R.id.fragment_container, fragment, NOTICEBOARD_MESSAGE_FRAGMENT_TAG)
            }
            // The list is hidden rather than replaced and the transaction goes on the back stack,
            // so pressing back shows this list again.
            transaction.hide(this)
            transaction.addToBackStack(NOTICEBOARD_MESSAGE_FRAGMENT_TAG)
            transaction.commit()
        }

    }, {
        // The second callback opens the add screen, using the same reuse-or-add pattern under its
        // own tag.
        val fragmentManager = this.parentFragmentManager
        val showFragment: Fragment? = fragmentManager.findFragmentByTag(NOTICEBOARD_ADD_FRAGMENT_TAG)
        // Do not open the same fragment twice.
        // do nothing if the fragment is currently visible.
        if (showFragment == null || !showFragment.isVisible) {
            val transaction = fragmentManager.beginTransaction()

            if (showFragment != null)
                transaction.show(showFragment)
            else
                transaction.add(R.id.fragment_container, NoticeAddFragment(), NOTICEBOARD_ADD_FRAGMENT_TAG)
            transaction.hide(this)
            transaction.addToBackStack(NOTICEBOARD_ADD_FRAGMENT_TAG)
            transaction.commit()
        }
    }, { documentReferenceId ->
        val fragmentManager = childFragmentManager
        // only show if the fragment state has not been saved.
        if (!isStateSaved) {

            val args = NoticeSeenDialog.generateArgs(documentReferenceId)
            val showFragment = fragmentManager.findFragmentByTag("MessagesSeenDialog")
            var dialog = showFragment as? DialogFragment

            if (dialog == null)
                dialog = NoticeSeenDialog()
            // `isAdded` stops a tap from showing a dialog that is already showing.
            if (!dialog.isAdded) {
                dialog.arguments = args
                dialog.show(fragmentManager, "MessagesSeenDialog")
            }
        } else {
            // `DialogFragment.show` commits a transaction, and a commit after the state is saved
            // throws, so the case is only reported.
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
        }

    }, { msgId ->
        messageListPresenter.markAsSeen(msgId)
    }, { fromPosition, itemCount, notifyInsertBlock ->
        if (fromPosition == 0) {
            // The scroll state is read before the insert is announced, because the announcement
            // moves the list.
            val offset = getScrollPosition(false)

            notifyInsertBlock(fromPosition, itemCount)
            notifyAdapterItemInserted()
            // For example, when 3 notices arrive and the view was at position 2 (2 ≤ 3), the list
            // returns to the top with the old pixel offset. Further down, the position is left
            // alone.
            if (offset != null && offset.position <= itemCount)
                scrollToPosition(ScrollPosition(0, offset.offset))
        } else {
            notifyInsertBlock(fromPosition, itemCount)
        }
    }, {
        // The last callback reports whether search is open, treating a host that is not a
        // `BaseUIActivity` as closed.
        return@NoticeboardListAdapter (activity as? BaseUIActivity)?.isSearchOpen() ?: false
    })

    override fun showData(dataList: List<NoticeDataItem>) {
        adapter.initMessageItems(requireContext(), dataList, isDetailed)
    }

    override fun batchItemChanges(itemChanges: List<NoticeboardListContract.NoticeDataChange>) {
        adapter.batchMessageItemChanges(itemChanges)
    }

    private fun notifyAdapterItemInserted() {
        adapter.notifyDataSetChanged()
    }

    override fun onSearchViewShown() {
        adapter.notifyDataChanged()
    }

    override fun onSearchViewClosed() {
        adapter.notifyDataChanged()
    }

    /**
     * Any error from the presenter is passed back to it as a logout.
     */
    override fun showError(cause: Throwable) = messageListPresenter.logout(requireContext(), cause)

    /**
     * Detaching before `super.onDestroy()` stops later presenter results from reaching a destroyed
     * view.
     */
    override fun onDestroy() {
        messageListPresenter.detachView()
        super.onDestroy()
    }

    companion object {

        private const val EXTRA_DOCUMENT_REFERENCE_ID = "document_reference_id"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val NOTICEBOARD_MESSAGE_FRAGMENT_TAG = "fragment_noticeboard_message"
        private const val NOTICEBOARD_ADD_FRAGMENT_TAG = "fragment_notice_add"

        /**
         * Builds the arguments that put a new instance into detail mode for a document. The `Long`
         * overload below does the same for a notification.
         */
        fun generateArgs(documentReferenceId: String): Bundle = Bundle().apply {
            putString(EXTRA_DOCUMENT_REFERENCE_ID, documentReferenceId)
        }

        fun generateArgs(notificationId: Long): Bundle = Bundle().apply {
            putLong(EXTRA_NOTIFICATION_ID, notificationId)
        }
    }
}
