/*
 * Abstract guest picker that lists reservations and lets the user select guests, with subclasses
 * receiving the chosen items through onItemsConfirmed. generateArguments packs an optional space
 * id and preselected guests into the arguments. initUI passes them to the presenter to load
 * reservations. showData then fills the adapter and subscribes to a relay that carries results
 * from GuestInfoActivity into the adapter. Every adapter change or search toggle re-evaluates the
 * host activity's confirm button against the adapter's saved-state changes.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import si.peldero.common.models.Reservation
import si.peldero.common.utils.generateUUID
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.common.list.AbstractParentViewHolder
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.selectable.impl.guest.info.GuestInfoActivity
import si.peldero.facility.searchview.MaterialSearchView

abstract class SelectGuestsFragment : FlexListFragment(), SelectGuestsContract.View, MaterialSearchView.SearchViewListener {
    /**
     * Adding a custom item opens guest info for a new blank CustomGuest, which gets a fresh UUID
     * on each tap. searchOpenedListener yields false when the host is not a BaseUIActivity.
     */
    override val adapter = SelectGuestsAdapter(
        onAddCustomItemListener = { guestInfo.launch(SavedDataItem.CustomGuest()) },
        onParentClickListener = { parentItem, parentViewHolder -> toggleItem(parentItem, parentViewHolder) },
        onChildClickListener = { guestInfo.launch(it.guest) },
        onChildSelectListener = { toggleChildSelection(it.identifier) },
        searchOpenedListener = { (activity as? BaseUIActivity)?.isSearchOpen() == true },
        multiSelect = true,
        selectAllEnabled = true,
    )

    @Inject
    lateinit var presenter: SelectGuestsPresenter

    /**
     * A BehaviorRelay replays its latest value to new subscribers. A result that arrives before
     * showData subscribes is still applied, and the last result is applied again after the view is
     * rebuilt.
     */
    private val guestInfoRelay = BehaviorRelay.create<SavedDataItem>()
    private var guestInfoDisposable: Disposable? = null
    /**
     * Registered as a property initializer so that registration happens before the fragment is
     * created; a null result is ignored.
     */
    private val guestInfo = registerForActivityResult(GuestInfoActivity.ResultContract()) {
        it?.let {
            guestInfoRelay.accept(it)
        }
    }

    override val emptyTextResId: Int = R.string.no_data

    override var showLoadingText: Boolean = true

    /**
     * A missing key reads as 0, so takeIf maps both an absent id and any value of 0 or below to
     * null.
     */
    private fun getSpaceId(): Long? {
        return arguments?.getLong("EXTRA_SPACE_ID")?.takeIf { it > 0L }
    }

    /**
     * Throws if the fragment has no arguments at all; returns null when only the guest list is
     * absent.
     */
    private fun getSelectedGuests(): ArrayList<SavedDataItem>? {
        return requireArguments().getParcelableArrayList("EXTRA_SELECTED_GUESTS")
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? BaseUIActivity)?.setSearchListener(this)
        presenter.loadReservations(getSpaceId(), savedInstanceState)
    }

    override fun showData(reservations: List<Reservation>, savedInstanceState: Bundle?) {
        context?.let {
            // Without a context the reservations are dropped and the relay is not subscribed.
            adapter.initParentDataItems(it, reservations, getSelectedGuests(), savedInstanceState)
            // Subscribing only after the adapter is populated means a replayed guest result is
            // applied to existing items.
            guestInfoSubscribe()
        }
    }

    override fun onDestroyView() {
        // Disposing here stops the relay from delivering results to the adapter once the view is
        // gone; the next showData subscribes again.
        guestInfoDisposable?.dispose()
        guestInfoDisposable = null
        super.onDestroyView()
    }

    override fun onSearchViewShown() {
        adapter.notifyDataChanged()
        notifyConfirmButton()
    }

    override fun onSearchViewClosed() {
        // The list refresh is skipped when the fragment is not resumed.
        if (isResumed) {
            launchOnMain {
                // Keeps the list at the top after the refresh if it was there before
                val scrollPosition = getScrollPosition(false)
                // If the first visible position was 0, the list scrolls back to it after the
                // refresh; any other position, or none, passes no completion.
                val complete: (suspend CoroutineScope.() -> Unit)? =
                    if (scrollPosition != null && scrollPosition.position == 0) {
                        { scrollToPosition(scrollPosition) }
                    } else null
                adapter.notifyDataChanged(onComplete = complete)
            }
        }
        notifyConfirmButton()
    }

    override fun getScrollableView(): ConstraintLayout? {
        return activity?.findViewById(R.id.searchContentLayout)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun guestInfoSubscribe() {
        guestInfoDisposable = guestInfoRelay.subscribe { guest ->
            adapter.setGuestItem(guest)
        }
    }

    private fun toggleChildSelection(id: Long) {
        adapter.selectExtension.toggle(id)

    }

    @Suppress("UNCHECKED_CAST")
    private fun toggleItem(item: SelectGuestsParentDataItem, parentViewHolder: SelectGuestsParentViewHolder?) {
        // toggleParent takes the generic holder type, so the concrete holder is cast unchecked.
        adapter.toggleParent(item, parentViewHolder as AbstractParentViewHolder<AbstractParentDataItem>)
    }

    /**
     * Parcelable so items can travel in the argument bundle and in activity results. Only Guest
     * carries a space; CustomGuest keeps the null defaults.
     */
    sealed class SavedDataItem : Parcelable {
        open val spaceId: Long? = null
        open val spaceText: String? = null

        abstract fun copyData(): SavedDataItem
        abstract var firstName: String?
        abstract var lastName: String?
        abstract var address: String?
        abstract var email: String?
        abstract var phoneNumber: String?

        fun hasCustomData() = !address.isNullOrBlank() || !email.isNullOrBlank() || !phoneNumber.isNullOrBlank()

        @Parcelize
        data class Guest(
            val id: Long,
            val reservationId: Long,
            override val spaceId: Long?,
            override val spaceText: String?,
            override var firstName: String? = null,
            override var lastName: String? = null,
            override var address: String? = null,
            override var email: String? = null,
            override var phoneNumber: String? = null
        ) : SavedDataItem() {
            // The data class copy yields a new instance, so reassigning the var fields on the copy
            // leaves this item unchanged.
            override fun copyData(): Guest {
                return copy()
            }
        }

        @Parcelize
        data class CustomGuest(
            val id: String = generateUUID(),
            override var firstName: String? = null,
            override var lastName: String? = null,
            override var address: String? = null,
            override var email: String? = null,
            override var phoneNumber: String? = null,
        ) : SavedDataItem() {
            /**
             * The copy keeps the same UUID, so it still identifies the same custom guest.
             */
            override fun copyData(): CustomGuest {
                return copy()
            }
        }
    }

    override suspend fun onAdapterDataChanged(position: Int, data: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(position, data)
        // Recomputes the confirm button after every adapter update so it reflects the current
        // selection.
        notifyConfirmButton()
    }

    /**
     * The button state follows hasChanges. Confirming hands the handler's changedItems to the
     * subclass. Nothing happens if the fragment is not resumed or the host is not a
     * BaseConfirmActivity.
     */
    private fun notifyConfirmButton() {
        if (isResumed) {
            (activity as? BaseConfirmActivity)?.notifyConfirmButton(adapter.savedStateHandler.hasChanges()) {
                    onItemsConfirmed(adapter.savedStateHandler.changedItems)
            }
        }
    }

    abstract fun onItemsConfirmed(items: ArrayList<SavedDataItem>)

    companion object {
        // Null arguments leave their keys out. An explicit spaceId of 0 is stored but later read
        // back as null by getSpaceId.
        fun generateArguments(spaceId: Long?, selectedGuests: ArrayList<SavedDataItem>?): Bundle {
            return Bundle().apply {
                spaceId?.let { putLong("EXTRA_SPACE_ID", it) }
                selectedGuests?.let { putParcelableArrayList("EXTRA_SELECTED_GUESTS", it) }
            }
        }
    }
}
