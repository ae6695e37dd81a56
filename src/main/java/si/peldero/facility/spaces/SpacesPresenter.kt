/*
 * Presenter that writes housekeeping changes for a space to Firestore: turn-down state,
 * do-not-disturb, sorted attribute toggles and new consumption records. It also holds a list sort
 * choice shared by all instances. Writes run through launchOnIO or the Firestore service
 * callbacks. changeTurnDownDND chains a local-only attribute toggle into changeTurnDownState, so
 * adding do-not-disturb and reopening the turn-down task go out in one update.
 */
package si.peldero.facility.spaces

import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.common.models.Attributes.Companion.DECLINED_MINIBAR_REFILL
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_DONE
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_DO_NOT_DISTURB
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_TO_DO
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.SpacesType
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.R
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import timber.log.Timber

class SpacesPresenter(
    facilityApi: FacilityApi, private val firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
) : AbstractSpacesPresenter<SpacesContract.View>(facilityApi, firestoreService, sharedPreferences), SpacesContract.Presenter {

    /**
     * Kept in the companion, so the chosen order is shared by every presenter instance for the
     * life of the process.
     */
    companion object {
        private val SORT_ORDER_DEFAULT = SortOrder.Default
        var sortOrder = SORT_ORDER_DEFAULT

        /**
         * True for any order other than Default, such as Priority.
         */
        val isSortActive: Boolean get() = sortOrder != SORT_ORDER_DEFAULT
    }

    override fun changeTurnDownState(space: Space, state: CleanupState, attributes: List<String>?) {
        launchOnIO {
            val userId = sharedPreferences.getUserId()
            // A null list means starting from the space's own attributes with do-not-disturb
            // removed, so a plain state change ends DND. A given list is used as is, which lets
            // changeTurnDownDND keep the DND it just added.
            val newAttributes = when (attributes) {
                null -> (space.attributes?.toMutableList() ?: mutableListOf()).also {
                    it.remove(TURN_DOWN_DO_NOT_DISTURB)
                }
                else -> attributes.toMutableList()
            }
            // Keeps the two turn-down flags exclusive. Uncompleted, in progress and paused carry
            // only TURN_DOWN_TO_DO, while done, approved and deleted carry only TURN_DOWN_DONE,
            // each added at most once.
            when (state) {
                CleanupState.UNCOMPLETED,
                CleanupState.IN_PROGRESS,
                CleanupState.PAUSED -> {
                    newAttributes.remove(TURN_DOWN_DONE)
                    if (!newAttributes.contains(TURN_DOWN_TO_DO)) newAttributes.add(TURN_DOWN_TO_DO)
                }
                CleanupState.DONE,
                CleanupState.APPROVED,
                CleanupState.DELETED -> {
                    newAttributes.remove(TURN_DOWN_TO_DO)
                    if (!newAttributes.contains(TURN_DOWN_DONE)) newAttributes.add(TURN_DOWN_DONE)
                }
            }
            // The attributes, the turn-down state with its own updater stamp and the space-level
            // stamp all go in one update. Failures are only logged and reported.
            space.updateFirestoreModel(
                "attributes" to newAttributes,
                Space.getCleanupField(SpacesType.TurnDown, "state") to state.state,
                Space.getCleanupField(SpacesType.TurnDown, "updated") to Timestamp.now(),
                Space.getCleanupField(SpacesType.TurnDown, "id_updated_by") to userId,
                "id_updated_by" to userId,
                "updated" to Timestamp.now(),
                onError = {
                    Timber.e(it, " error when updating space consumption with id of: ${space.id} ")
                    FirebaseCrashlytics.getInstance()
                        .recordException(Throwable(" error when updating space consumption with id of: ${space.id}", it))
                }
            )
        }
    }

    fun changeTurnDownDND(space: Space) {
        // When DND is absent, it is added without sending (send = false). The callback then passes
        // that list to changeTurnDownState, which writes DND together with TURN_DOWN_TO_DO.
        if (space.attributes?.toMutableList()?.contains(TURN_DOWN_DO_NOT_DISTURB) != true) {
            changeAttribute(space, TURN_DOWN_DO_NOT_DISTURB, false) { updatedSpace ->
                changeTurnDownState(space, CleanupState.UNCOMPLETED, updatedSpace.attributes)
            }
        } else {
            changeAttribute(space, TURN_DOWN_DO_NOT_DISTURB)
        }
    }

    override fun changeAttribute(
        space: Space, attribute: String,
        send: Boolean, onSuccess: (Space) -> Unit
    ) {
        launchOnIO {
            space.copyDataModel().also { space ->
                val attributes = space.attributes?.toMutableList() ?: mutableListOf()
                // The attribute is toggled and the list is then sorted. For example, toggling c on
                // [b, a] gives [a, b, c].
                if (attributes.contains(attribute)) attributes.remove(attribute)
                else attributes.add(attribute)
                if (attributes.size > 1) attributes.sortBy { it }

                space.attributes = attributes
                // With send false nothing is written and onSuccess runs at once. Otherwise
                // onSuccess runs only after the update succeeds, and errors go to the view if one
                // is attached.
                if (send) space.updateFirestoreModel(
                    "attributes" to attributes,
                    "id_updated_by" to sharedPreferences.getUserId(),
                    "updated" to Timestamp.now(),
                    onError = { mvpView?.recordNonFatalException(it) },
                    function = { onSuccess(space) }
                ) else onSuccess(space)
            }
        }
    }

    override fun createEmptySpaceConsumption(addonType: AddonType, space: Space, reservationId: Long?) {
        val consumption = SpaceConsumption.new(
            addonType = addonType, spaceId = space.id,
            reservationId = reservationId, sharedPreferences = sharedPreferences
        )
        // Once the consumption is saved, a DECLINED_MINIBAR_REFILL flag on the space is toggled,
        // which removes it because it is present.
        firestoreService.saveNewSpaceConsumption(consumption,
            onError = { FirebaseCrashlytics.getInstance().recordException(it) }
        ) {
            space.attributes?.let {
                if (it.contains(DECLINED_MINIBAR_REFILL))
                    changeAttribute(space, DECLINED_MINIBAR_REFILL)
            }
        }
    }

    fun sendWorkOrderAudit(workOrderAudit: WorkOrderAudit) {
        firestoreService.saveNewWorkOrderAudit(workOrderAudit)
    }

    /**
     * Sort options for the space list, each titled by a string resource.
     */
    enum class SortOrder(@StringRes val titleResId: Int) {
        Default(R.string.fc_default),
        Priority(R.string.per_priority),
    }
}
