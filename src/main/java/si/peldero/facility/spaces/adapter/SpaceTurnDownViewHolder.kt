/*
 * Binds one row of a turn-down list from a SpaceTurnDownDataItem. onBind forwards the embedded
 * space card to a nested SpaceViewHolder, fills the status and maid text, and sets up the
 * turn-down state button. It then shows up to three guest groups (stay-over, departure, arrival),
 * each with a prefix and up to three icon-labelled attributes. onDestroy clears what onBind wrote
 * and passes the teardown on to the nested holder. Both click callbacks get the same pair: the
 * space id and the space document reference id.
 */
package si.peldero.facility.spaces.adapter

import android.graphics.Rect
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.util.mutateAndTint
import si.peldero.facility.util.setBackgroundTint
import si.peldero.facility.util.setImageAndTint
import si.peldero.facility.util.showIf

/**
 * The first callback fires on a tap anywhere on the row, the second only on the turn-down state
 * button. Both take (spaceId, spaceDocumentReferenceId) from the bound item's spaceDataItem.
 */
class SpaceTurnDownViewHolder(
    view: View,
    private val spaceClickListener: (Long, String) -> Unit,
    private val spaceTurnDownClickListener: (Long, String) -> Unit
) : AbstractChildViewHolder<SpaceTurnDownDataItem>(view) {

    /**
     * Each of the three groups has the same shape: a holder view that shows or hides the whole
     * group, a prefix label, and three attribute texts (VIP integration, birthday, VIP common).
     */
    private val stayOverAttrsHolder: View = view.findViewById(R.id.stay_over_attr_holder)
    internal val stayOverAttrsPrefix: TextView = view.findViewById(R.id.stay_over_attrs_prefix)
    internal val stayOverVipIntegrationText: TextView = view.findViewById(R.id.stay_over_vip_integration_text)
    internal val stayOverBirthDayText: TextView = view.findViewById(R.id.stay_over_birthday_text)
    internal val stayOverVipCommonText: TextView = view.findViewById(R.id.stay_over_vip_common_text)

    private val departureAttrsHolder: View = view.findViewById(R.id.departure_attr_holder)
    internal val departureAttrsPrefix: TextView = view.findViewById(R.id.departure_attrs_prefix)
    internal val departureVipIntegrationText: TextView = view.findViewById(R.id.departure_vip_integration_text)
    internal val departureBirthDayText: TextView = view.findViewById(R.id.departure_birthday_text)
    internal val departureVipCommonText: TextView = view.findViewById(R.id.departure_vip_common_text)

    private val arrivalAttrsHolder: View = view.findViewById(R.id.arrival_attr_holder)
    internal val arrivalAttrsPrefix: TextView = view.findViewById(R.id.arrival_attrs_prefix)
    internal val arrivalVipIntegrationText: TextView = view.findViewById(R.id.arrival_vip_integration_text)
    internal val arrivalBirthDayText: TextView = view.findViewById(R.id.arrival_birthday_text)
    internal val arrivalVipCommonText: TextView = view.findViewById(R.id.arrival_vip_common_text)

    private val spaceStatus: TextView = view.findViewById(R.id.space_status)
    /**
     * Wraps the spaces_item_card subview so that the shared space-card binding can be reused here.
     * Its onBind and onDestroy are called from this holder's own methods, so it never binds or
     * clears by itself.
     */
    private val spaceViewHolder: SpaceViewHolder = SpaceViewHolder(view.findViewById(R.id.spaces_item_card))

    private val turnDownStateBtnView: View = view.findViewById(R.id.turn_down_state_btn)
    /**
     * The image and title are looked up inside turn_down_state_btn rather than the row root, so
     * they belong to that button's own layout.
     */
    private val turnDownStateBtnImage: ImageButton = turnDownStateBtnView.findViewById(R.id.image_button_image)
    private val turnDownStateBtnTitle: TextView = turnDownStateBtnView.findViewById(R.id.image_button_title)
    private val maid: TextView = view.findViewById(R.id.maid)

    /**
     * Rebinds every view on each call, because a recycled holder keeps whatever the previous item
     * set. payloads are only passed on to the nested space card.
     */
    override fun onBind(position: Int, item: SpaceTurnDownDataItem, payloads: List<Any>) {
        spaceViewHolder.onBind(position, item.spaceDataItem, payloads)

        spaceStatus.setText(item.spaceStatusText)
        maid.setText(item.maidText)

        turnDownStateBtnImage.setImageAndTint(item.turnDownStateIconResId, item.turnDownStateIconTint)
        // The background resource is set first, because the clip level and tint below act on
        // whatever background is current at that moment.
        turnDownStateBtnImage.setBackgroundResource(item.turnDownStateBgResId)
        // If turnDownStateBgClipResId is null, the layer level is not touched at all.
        item.turnDownStateBgClipResId?.let {
            // 10000 is the full drawable level, the upper end of the range that is applied
            if (item.turnDownStateBgClipLevel <= 10000) {
                val drawable = turnDownStateBtnImage.background
                // Layers are looked up by id only when the background is a RippleDrawable. With
                // any other background, or if no layer has that id, the ?. leaves everything as it
                // was.
                if (drawable != null && drawable is RippleDrawable) {
                    drawable.findDrawableByLayerId(it)?.level = item.turnDownStateBgClipLevel
                }
            }
        }
        // Tinting comes after the background and level are set, so the tint lands on the new
        // background.
        turnDownStateBtnImage.setBackgroundTint(item.turnDownStateBgTint)
        turnDownStateBtnTitle.setText(item.turnDownStateText)
        // A new listener is attached on each bind, capturing the current item. A recycled row
        // therefore reports the space it now shows, not the one it showed before.
        turnDownStateBtnImage.setOnClickListener {
            spaceTurnDownClickListener.invoke(item.spaceDataItem.spaceId, item.spaceDataItem.spaceDocumentReferenceId)
        }

        // The lambda fills the group only when its flag is true, and its last expression is that
        // flag, which showIf receives. The three inner attributes follow the same pattern with
        // their own flags.
        stayOverAttrsHolder.showIf {
            if (item.stayOverVisible) {
                stayOverAttrsPrefix.setText(item.stayOverPrefixText)

                // Resolved once per group and shared by that group's three attribute icons.
                val primaryColor = ContextCompat.getColor(itemView.context, R.color.primary)

                stayOverVipIntegrationText.showIf {
                    if (item.stayOverVipIntegrationVisible) {
                        stayOverVipIntegrationText.setText(item.stayOverVipIntegrationText)
                        // getDrawable can return null. In that case the text is still set, but no
                        // icon is attached.
                        ContextCompat.getDrawable(stayOverVipIntegrationText.context, R.drawable.ic_vip_attribute)
                            ?.mutateAndTint(primaryColor) {
                                // setCompoundDrawables, unlike its WithIntrinsicBounds variant,
                                // draws using the drawable's current bounds. So each icon is given
                                // a square of imageSize by imageSize. With imageSize 24, the
                                // bounds are Rect(0, 0, 24, 24).
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                stayOverVipIntegrationText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    // When this flag is false, the block above is skipped, so the view's text and
                    // icon are not changed on this bind.
                    item.stayOverVipIntegrationVisible
                }
                stayOverBirthDayText.showIf {
                    if (item.stayOverBirthDayVisible) {
                        stayOverBirthDayText.setText(item.stayOverBirthDayText)
                        ContextCompat.getDrawable(stayOverBirthDayText.context, R.drawable.ic_b_day)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                stayOverBirthDayText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.stayOverBirthDayVisible
                }
                stayOverVipCommonText.showIf {
                    if (item.stayOverVipCommonVisible) {
                        stayOverVipCommonText.setText(item.stayOverVipCommonText)
                        ContextCompat.getDrawable(stayOverVipCommonText.context, R.drawable.ic_common_attribute)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                stayOverVipCommonText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.stayOverVipCommonVisible
                }
            }
            item.stayOverVisible
        }

        // Same steps as the stay-over group, driven by the departure fields of the item.
        departureAttrsHolder.showIf {
            if (item.departureVisible) {
                departureAttrsPrefix.setText(item.departurePrefixText)

                // Looked up again here, as this block runs on its own when the stay-over group is
                // hidden.
                val primaryColor = ContextCompat.getColor(itemView.context, R.color.primary)

                departureVipIntegrationText.showIf {
                    if (item.departureVipIntegrationVisible) {
                        departureVipIntegrationText.setText(item.departureVipIntegrationText)
                        ContextCompat.getDrawable(departureVipIntegrationText.context, R.drawable.ic_vip_attribute)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                departureVipIntegrationText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.departureVipIntegrationVisible
                }
                departureBirthDayText.showIf {
                    if (item.departureBirthDayVisible) {
                        departureBirthDayText.setText(item.departureBirthDayText)
                        ContextCompat.getDrawable(departureBirthDayText.context, R.drawable.ic_b_day)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                departureBirthDayText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.departureBirthDayVisible
                }
                departureVipCommonText.showIf {
                    if (item.departureVipCommonVisible) {
                        departureVipCommonText.setText(item.departureVipCommonText)
                        ContextCompat.getDrawable(departureVipCommonText.context, R.drawable.ic_common_attribute)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                departureVipCommonText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.departureVipCommonVisible
                }
            }
            item.departureVisible
        }

        // Same steps again, driven by the arrival fields of the item.
        arrivalAttrsHolder.showIf {
            if (item.arrivalVisible) {
                arrivalAttrsPrefix.setText(item.arrivalPrefixText)

                // Like the other groups, this color is resolved inside the block and so only when
                // the arrival group is visible.
                val primaryColor = ContextCompat.getColor(itemView.context, R.color.primary)

                arrivalVipIntegrationText.showIf {
                    if (item.arrivalVipIntegrationVisible) {
                        arrivalVipIntegrationText.setText(item.arrivalVipIntegrationText)
                        ContextCompat.getDrawable(arrivalVipIntegrationText.context, R.drawable.ic_vip_attribute)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                arrivalVipIntegrationText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.arrivalVipIntegrationVisible
                }
                arrivalBirthDayText.showIf {
                    if (item.arrivalBirthDayVisible) {
                        arrivalBirthDayText.setText(item.arrivalBirthDayText)
                        ContextCompat.getDrawable(arrivalBirthDayText.context, R.drawable.ic_b_day)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                arrivalBirthDayText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.arrivalBirthDayVisible
                }
                arrivalVipCommonText.showIf {
                    if (item.arrivalVipCommonVisible) {
                        arrivalVipCommonText.setText(item.arrivalVipCommonText)
                        ContextCompat.getDrawable(arrivalVipCommonText.context, R.drawable.ic_common_attribute)
                            ?.mutateAndTint(primaryColor) {
                                it.bounds = Rect(0, 0, item.imageSize, item.imageSize)
                                arrivalVipCommonText.setCompoundDrawables(it, null, null, null)
                            }
                    }
                    item.arrivalVipCommonVisible
                }
            }
            item.arrivalVisible
        }

        // Set at the end of onBind and replaced on every bind, like the button listener, so a tap
        // always refers to the currently bound space.
        itemView.setOnClickListener {
            spaceClickListener.invoke(item.spaceDataItem.spaceId, item.spaceDataItem.spaceDocumentReferenceId)
        }
    }

    /**
     * Tears down in the same order as onBind: nested card first, then status, button, the three
     * groups and maid. Visibility of the groups is not reset here; the next onBind decides it
     * again through showIf.
     */
    override fun onDestroy() {
        spaceViewHolder.onDestroy()
        spaceStatus.setText(null)
        turnDownStateBtnTitle.setText(null)
        // Removes the icon set through setImageAndTint. The background resource and its layer
        // level stay until the next bind replaces them.
        turnDownStateBtnImage.setImageDrawable(null)
        // Clears the background tint applied by setBackgroundTint, so a reused button does not
        // carry the old state color.
        turnDownStateBtnImage.setBackgroundTintList(null)
        // Drops the listener and with it the captured item, so a tap after teardown does not
        // report a stale space.
        turnDownStateBtnImage.setOnClickListener(null)

        // Only the texts of the group views are cleared. Compound icons and holder visibility stay
        // until onBind sets them again.
        stayOverAttrsPrefix.setText(null)
        stayOverVipIntegrationText.setText(null)
        stayOverBirthDayText.setText(null)
        stayOverVipCommonText.setText(null)

        departureAttrsPrefix.setText(null)
        departureVipIntegrationText.setText(null)
        departureBirthDayText.setText(null)
        departureVipCommonText.setText(null)

        arrivalAttrsPrefix.setText(null)
        arrivalVipIntegrationText.setText(null)
        arrivalBirthDayText.setText(null)
        arrivalVipCommonText.setText(null)

        // Cleared last, matching its position near the start of onBind after the status text.
        maid.setText(null)
    }
}
