/*
 * Shows one space as a card in a list row: the card colour, an optional stripe, the title with
 * optional id and sync labels, a row of status icons, a corner badge and click handling. onBind
 * reads every visual property from a SpaceDataItem and writes it to child views that are looked up
 * once, when the holder is built. Because a holder is reused for many items, the stripe and corner
 * branches set the view in both the shown and hidden cases. onDestroy releases tints, drawables,
 * text and a listener, and the constructor's optional listener decides whether the card can be
 * clicked.
 */
package si.peldero.facility.spaces.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.spaces.SpaceCardView
import si.peldero.facility.util.resizeView
import si.peldero.facility.util.setVisibilityAndTint
import si.peldero.facility.util.setVisibilityImageAndTint
import si.peldero.facility.util.showIf

/**
 * spaceClickListener is fixed for the life of the holder; when it is null every bound card is
 * disabled, otherwise clicks report the bound item's spaceId and spaceDocumentReferenceId.
 */
class SpaceViewHolder(
    view: View,
    private val spaceClickListener: ((Long, String) -> Unit)? = null
) : AbstractChildViewHolder<SpaceDataItem>(view) {

    /**
     * Views are found once per holder and then reused, so onBind does no lookups.
     */
    private val spaceCard: SpaceCardView = view.findViewById(R.id.spaces_item_card)
    private val spaceStripeBackground: View = view.findViewById(R.id.spaces_item_stripe_background)
    private val spaceName: TextView = view.findViewById(R.id.room_number)
    private val roomId: TextView = view.findViewById(R.id.room_id)
    private val syncState: TextView = view.findViewById(R.id.sync_state)

    /**
     * Fixed-image icons: only their visibility, tint and size change per item.
     */
    private val arrival: ImageView = view.findViewById(R.id.arrival)
    private val checkOut: ImageView = view.findViewById(R.id.check_out)
    private val changeBedLinen: ImageView = view.findViewById(R.id.change_bed_linen)
    private val checkRoomEmpty: ImageView = view.findViewById(R.id.check_the_room)
    private val eco: ImageView = view.findViewById(R.id.eco)
    private val vipIntegration: ImageView = view.findViewById(R.id.vip_integration)
    private val vipCommon: ImageView = view.findViewById(R.id.vip_common)
    private val birthday: ImageView = view.findViewById(R.id.birthday)
    private val guestInRoomFull: ImageView = view.findViewById(R.id.guest_in_room_full)
    private val traces: ImageView = view.findViewById(R.id.reservation_traces)
    private val turnDownState: ImageView = view.findViewById(R.id.turn_down_state)
    private val guest: ImageView = view.findViewById(R.id.guest)
    private val noCleaning: ImageView = view.findViewById(R.id.no_cleaning)
    private val more: ImageView = view.findViewById(R.id.more)
    private val minibar: ImageView = view.findViewById(R.id.minibar)
    private val laundry: ImageView = view.findViewById(R.id.laundry)
    private val cosmetics: ImageView = view.findViewById(R.id.cosmetics)
    private val task: ImageView = view.findViewById(R.id.tasks)
    private val repair: ImageView = view.findViewById(R.id.repairs)
    private val flawCleaning: ImageView = view.findViewById(R.id.flaw_cleaning)
    private val corner: ImageView = view.findViewById(R.id.corner)

    /**
     * payloads is not read, so a partial rebind still rewrites the whole row.
     */
    override fun onBind(position: Int, item: SpaceDataItem, payloads: List<Any>) {

        val spaceCardResId = item.spaceCardBackgroundResId
        spaceCard
            .setCardBackgroundColor(spaceCardResId)

        val stripeDrawableResId = item.spaceStripeBackgroundResId
        // With no stripe resource the background is cleared, so a reused row does not keep the
        // stripe of the item it showed before.
        if (stripeDrawableResId != null) {
            spaceStripeBackground.setBackgroundResource(stripeDrawableResId)
            // The tint is applied after the resource is set, so it colours the new drawable.
            spaceStripeBackground.backgroundTintList = item.spaceStripeBackgroundTint
        } else {
            spaceStripeBackground.background = null
        }

        // The lambda sets the text and colour only when spaceIdText is non-null and returns true;
        // a null id returns false. The return@showIf inside let leaves the whole showIf lambda,
        // not just let.
        roomId
            .showIf {
                item
                    .spaceIdText
                    ?.let {
                        roomId.text = it
                        roomId.setTextColor(item.textColor)
                        return@showIf true
                    }
                return@showIf false
            }
        // Same pattern as the id label: a null syncFlagText returns false, and the text and colour
        // are left untouched.
        syncState
            .showIf {
                item
                    .syncFlagText
                    ?.let {
                        syncState.text = it
                        syncState.setTextColor(item.textColor)
                        return@showIf true
                    }
                return@showIf false
            }

        spaceName.text = item.spaceTitle
        spaceName.setTextColor(item.textColor)
        // One value pads all four sides of the title.
        spaceName.setPadding(
            item.textPadding,
            item.textPadding,
            item.textPadding,
            item.textPadding
        )

        // This group of icons shares item.iconTint and item.iconSize, and only the visibility flag
        // differs between them.
        arrival
            .setVisibilityAndTint(
                item.arrivalIconVisible,
                item.iconTint,
                item.iconSize
            )

        checkOut
            .setVisibilityAndTint(
                item.checkOutIconVisible,
                item.iconTint,
                item.iconSize
            )

        changeBedLinen
            .setVisibilityAndTint(
                item.changeBedLinenIconVisible,
                item.iconTint,
                item.iconSize
            )

        checkRoomEmpty
            .setVisibilityAndTint(
                item.checkRoomEmptyIconVisible,
                item.iconTint,
                item.iconSize
            )

        eco
            .setVisibilityAndTint(
                item.ecoIconVisible,
                item.iconTint,
                item.iconSize
            )

        vipIntegration
            .setVisibilityAndTint(
                item.vipIntegrationIconVisible,
                item.iconTint,
                item.iconSize
            )

        vipCommon
            .setVisibilityAndTint(
                item.vipCommonIconVisible,
                item.iconTint,
                item.iconSize
            )

        birthday
            .setVisibilityAndTint(
                item.birthdayIconVisible,
                item.iconTint,
                item.iconSize
            )

        guestInRoomFull
            .setVisibilityAndTint(
                item.guestInRoomFullIconVisible,
                item.iconTint,
                item.iconSize
            )

        traces
            .setVisibilityAndTint(
                item.tracesIconVisible,
                item.iconTint,
                item.iconSize
            )

        // Unlike the icons above, this one also takes an image resource from the item, because its
        // picture changes with state.
        turnDownState
            .setVisibilityImageAndTint(
                item.turnDownStateIconVisible,
                item.turnDownStateIconResId,
                item.iconTint,
                item.iconSize
            )

        // Only visibility is set here; this icon gets no tint, size or image from the item.
        noCleaning
            .showIf {
                return@showIf item
                    .noCleaningIconVisible
            }

        // The guest icon is the only one given its own tint, guestIconTint, instead of the shared
        // iconTint.
        guest
            .setVisibilityImageAndTint(
                item.guestIconVisible,
                item.guestIconResId,
                item.guestIconTint,
                item.iconSize
            )

        more
            .setVisibilityAndTint(
                item.moreIconVisible,
                item.iconTint,
                item.iconSize
            )

        minibar
            .setVisibilityImageAndTint(
                item.minibarIconVisible,
                item.minibarIconResId,
                item.iconTint,
                item.iconSize
            )

        laundry
            .setVisibilityImageAndTint(
                item.laundryIconVisible,
                item.laundryIconResId,
                item.iconTint,
                item.iconSize
            )

        cosmetics
            .setVisibilityImageAndTint(
                item.cosmeticsIconVisible,
                item.cosmeticsIconResId,
                item.iconTint,
                item.iconSize
            )

        task
            .setVisibilityImageAndTint(
                item.taskIconVisible,
                item.taskIconResId,
                item.iconTint,
                item.iconSize
            )

        repair
            .setVisibilityImageAndTint(
                item.repairIconVisible,
                item.repairIconResId,
                item.iconTint,
                item.iconSize
            )

        flawCleaning
            .setVisibilityImageAndTint(
                item.flawCleaningIconVisible,
                item.flawCleaningIconResId,
                item.iconTint,
                item.iconSize
            )

        // The corner badge is handled inline because its size is optional and can differ from
        // iconSize.
        corner
            .apply {
                if(item.cornerIconVisible) {
                    // A null cornerIconResId falls back to 0.
                    setImageResource(item.cornerIconResId ?: 0)
                    // The view is resized only when cornerIconSize is non-null; otherwise it keeps
                    // whatever size it already has, including a size set for an earlier item.
                    item.cornerIconSize?.let {
                        corner.resizeView(it)
                    }
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

        // The click lambda captures the item bound now, and each bind replaces it, so a reused
        // holder reports the current item's ids.
        spaceClickListener
            ?.let { listener ->
                spaceCard.setOnClickListener {
                    listener(item.spaceId, item.spaceDocumentReferenceId)
                }
                spaceCard.isEnabled = true
            }
            ?: {
                spaceCard.isEnabled = false
                spaceCard.isClickable = false
            }()

    }

    /**
     * Clears the views this holder bound, so that they stop holding the tints, drawables and text
     * of the last item.
     */
    override fun onDestroy() {

        spaceStripeBackground.background = null
        spaceStripeBackground.backgroundTintList = null

        // Icons with fixed images only lose their tint; the images come from the layout.
        spaceName.text = null
        arrival.imageTintList = null
        checkOut.imageTintList = null
        changeBedLinen.imageTintList = null
        checkRoomEmpty.imageTintList = null
        eco.imageTintList = null
        vipIntegration.imageTintList = null
        vipCommon.imageTintList = null
        birthday.imageTintList = null
        guestInRoomFull.imageTintList = null
        traces.imageTintList = null
        turnDownState.imageTintList = null
        guest.imageTintList = null
        more.imageTintList = null
        // Icons whose image came from the item also drop their drawable, along with the tint.
        minibar.setImageDrawable(null)
        minibar.imageTintList = null
        laundry.setImageDrawable(null)
        laundry.imageTintList = null
        cosmetics.setImageDrawable(null)
        cosmetics.imageTintList = null
        task.setImageDrawable(null)
        task.imageTintList = null
        repair.setImageDrawable(null)
        repair.imageTintList = null
        flawCleaning.setImageDrawable(null)
        flawCleaning.imageTintList = null
        corner.setImageDrawable(null)
        corner.imageTintList = null

        // Clears the listener on itemView.
        itemView.setOnClickListener(null)
    }
}
