/*
 * Renders one square tile in a FastAdapter list for a ConsumptionTaskData model. The tile shows
 * the model's translated title and an icon, and both depend on the Space passed in and on the
 * assignment counts. The ViewHolder's bindView reads a count from one of two places: for
 * consumption models it uses the space's localConsumptions map, and for other models it uses
 * doneAssignmentCount. From that count it picks the icon and tints it either primary or gray dark.
 * It then routes taps on the tile and on its add button to the listener. The add button is shown
 * only when the current user's settings allow adding for that model type.
 */
package si.peldero.facility.spaces.details

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.models.Attributes
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Space
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.util.showIf

class SpaceSquareItem(itemData: ConsumptionTaskData,
                      val listener: SpaceDetailsItemsClickListener,
                      var space: Space,
                      var doneAssignmentCount: Int? = null,
                      var allAssignmentCount: Int? = null) : ModelAbstractItem<ConsumptionTaskData, SpaceSquareItem.ViewHolder>(itemData) {

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override val layoutRes: Int get() = R.layout.space_details_consumption_item

    override val type: Int get() = R.id.space_details_square_item_id


    /**
     * Sets the identifier and returns this same instance, so the call can be chained straight
     * after the constructor.
     */
    fun withIdentifier(l: Long): SpaceSquareItem {
        this.identifier = l
        return this@SpaceSquareItem
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceSquareItem>(view) {
        private val consumptionName = view.findViewById<TextView>(R.id.consumption_name)
        private val consumptionIcon = view.findViewById<ImageView>(R.id.consumption_icon)

        private val addItem = view.findViewById<View>(R.id.add_item)
        private val addItemImage = view.findViewById<ImageView>(R.id.add_image)

        override fun bindView(item: SpaceSquareItem, payloads: List<Any>) {
            val context = itemView.context

            var color = ContextCompat.getColor(context, R.color.primary)
            val grayDark = ContextCompat.getColor(context, R.color.gray_dark)

            // The map is keyed by the type as a string, so type 3 looks up "3". A missing key
            // gives null, and a null count grays the icon further down.
            val usageCount: Int? =
                    if (item.model.isConsumption) item.space.localConsumptions[item.model.type.toString()]
                    else item.doneAssignmentCount


            val iconRes = when {
                // type 7: logs / audits
                item.model.type == 7 -> when {
                    // Both counts 0 gives a gray logs icon. A done count of 0 with other
                    // assignments gives a primary logs icon. Any other case, including a null done
                    // count, gives the full audits icon.
                    item.doneAssignmentCount == 0 && item.allAssignmentCount == 0 -> {
                        color = grayDark
                        R.drawable.ic_logs
                    }
                    item.doneAssignmentCount == 0 -> R.drawable.ic_logs
                    else -> R.drawable.ic_audits_full
                }
                else -> {
                    val attributes = item.space.attributes
                    // A declined minibar refill on the space overrides every count and shows the
                    // gray no-refill icon.
                    if (item.model.type == AddonType.MINIBAR.id && attributes != null && attributes.contains(Attributes.DECLINED_MINIBAR_REFILL)) {
                        color = grayDark
                        R.drawable.ic_no_refill
                    } else when {
                        usageCount == null -> {
                            color = grayDark
                            item.model.emptyIcon
                        }
                        !item.model.isConsumption -> when {
                            // The counts are compared with each other, not with zero. For example,
                            // 2 done of 2 shows the empty icon, and 1 done of 2 shows the full
                            // icon.
                            item.doneAssignmentCount == item.allAssignmentCount -> item.model.emptyIcon
                            else -> item.model.fullIcon
                        }
                        // Only a positive count shows the full icon. A count of 0 falls to the
                        // empty icon.
                        usageCount > 0 -> item.model.fullIcon
                        else -> item.model.emptyIcon
                    }
                }
            }

            consumptionName.text = TranslationUtil.getString(context, item.model.title)
            consumptionIcon.setImageResource(iconRes)
            consumptionIcon.imageTintList = ColorStateList.valueOf(color)

            // Listeners are reassigned on every bind, so a recycled view reports the model it
            // currently shows.
            itemView.setOnClickListener {
                item.listener.consumptionItemClicked(item.model)
            }

            addItem.setOnClickListener {
                item.listener.consumptionItemQuickAdd(item.model)
            }

            // Types missing from this list always show the add button.
            addItem.showIf {
                when (item.model.type) {
                    AddonType.MINIBAR.id -> UserSettings.canEditMinibarModule()
                    AddonType.LAUNDRY.id -> UserSettings.canEditLaundryModule()
                    AddonType.COSMETICS.id -> UserSettings.canEditCosmeticsModule()
                    ConsumptionTaskData.TASKS.type -> UserAssignmentSettings.canAddAssignment(AssignmentType.Task)
                    ConsumptionTaskData.QUICK_INSPECTION.type -> UserAssignmentSettings.canAddAssignment(AssignmentType.FlawCleaning)
                    ConsumptionTaskData.REPAIRS.type -> UserAssignmentSettings.canAddAssignment(AssignmentType.Repair)
                    else -> true
                }
            }

            // The image copies whatever visibility showIf just set on its container.
            addItemImage.visibility = addItem.visibility
        }

        override fun unbindView(item: SpaceSquareItem) {}
    }
}
