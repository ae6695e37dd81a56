/*
 * Lists the consumption records of one addon type for one space and keeps the list in step with
 * the presenter. The intent extras set by newInstance are read on each access. After Firestore is
 * ready, the screen sets up an expandable FastItemAdapter and asks the presenter to load the
 * records. The presenter then calls showData, addConsumptionItem, updateConsumptionItem,
 * removeConsumptionItem and updateConsumptionAddonItem. Each of these rebuilds
 * SpaceConsumptionItem rows through newItem, which gives sub rows negative ids from a running
 * counter. The expand state has to be collapsed before a row is replaced or removed, so its sub
 * rows leave the adapter with it.
 */
package si.peldero.facility.consumption.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.expandable.getExpandableExtension

import javax.inject.Inject

import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Settings
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.consumption.addedit.EditConsumptionActivity
import si.peldero.facility.consumption.addedit.reservation.ConsumptionReservationDialog
import si.peldero.facility.consumption.details.items.ConsumptionSubItem
import si.peldero.facility.consumption.details.items.SpaceConsumptionItem
import si.peldero.facility.util.getCurrencyLocale
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.isSettingEnabled

/**
 * Lists the consumption records of one addon type for one space. Each record expands into its
 * addon items and an edit row that opens EditConsumptionActivity; the add button creates an empty
 * record, first asking for the reservation when the setting asks for it.
 * With autoFinish the edit screen for a new record opens at once and this screen closes, unless a
 * quantity above 0 says records already exist, then the list is shown.
 */
class ConsumptionDetailsActivity : FirestoreActivity(), SpaceConsumptionContract.View, ConsumptionReservationDialog.ItemClickListener {

    /**
     * Injected in injectDependencies, so it is not usable before that runs.
     */
    @Inject
    lateinit var spaceConsumptionPresenter: SpaceConsumptionPresenter

    /**
     * The layout must contain the toolbar, recycler_view, consumption_add_button and
     * consumption_empty_text ids used below.
     */
    override val layoutId: Int = R.layout.consumption_details_activity

    /**
     * The cast throws if the extra is missing, so this screen must be started through newInstance.
     */
    private val addonType: AddonType get() = intent.getSerializableExtra(EXTRA_ADDON_TYPE) as AddonType
    /**
     * -1 when no space id was passed.
     */
    private val spaceId: Long get() = intent.getLongExtra(EXTRA_SPACE_ID, -1)
    private val autoFinish: Boolean get() = intent.getBooleanExtra(EXTRA_AUTO_FINISH, false)
    /**
     * The default of -1 means unknown, and the autoFinish check treats it like 0.
     */
    private val quantity: Int get() = intent.getIntExtra(EXTRA_QUANTITY, -1)
    /**
     * Null when the caller passed no assignment.
     */
    private val assignmentDocumentReferenceId: String? get() = intent.getStringExtra(EXTRA_ASSIGNMENT_DOC_REF_ID)

    private val fastItemAdapter = FastItemAdapter<IItem<out RecyclerView.ViewHolder>>()

    /** Running negative ids for the sub rows, so they never clash with the records' documentIds. */
    private var nextSubItemId = -1L

    /**
     * Both presenters are attached to this view once injection has filled them in.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        mainActivityPresenter.attachView(this)
        spaceConsumptionPresenter.attachView(this)
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = TranslationUtil.getString(this, addonType.titleResId)

        // Example: autoFinish with quantity -1 or 0 opens the editor and closes this screen; with
        // quantity 2 the list is shown. A recreated screen (savedInstanceState not null) never
        // redirects again.
        if (autoFinish && quantity <= 0 && savedInstanceState == null) {
            openEditConsumption(null)
            finish()
            return
        }

        // Called for its side effect: it sets up the expandable extension on the adapter before
        // any rows are added.
        fastItemAdapter.getExpandableExtension()
        // Returning false leaves the click unconsumed for the adapter's other handlers.
        fastItemAdapter.onClickListener = { v, _, item, _ ->
            when (item) {
                is SpaceConsumptionItem -> v?.let { item.animateOnClick(it) }
                is ConsumptionSubItem -> if (item.type == R.id.edit_consumption_subitem_layout) {
                    (item.parent as? SpaceConsumptionItem)?.let { openEditConsumption(it.model.documentId) }
                }
            }
            false
        }

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@ConsumptionDetailsActivity)
            adapter = fastItemAdapter
        }
        // The add button goes through createEmptyConsumption, which may ask for a reservation
        // first.
        findViewById<FloatingActionButton>(R.id.consumption_add_button).setOnClickListener { createEmptyConsumption() }

        // The results come back through the View callbacks below, not as a return value.
        spaceConsumptionPresenter.loadConsumptions(this, spaceId, addonType, sharedPreferences.getLanguageId(), assignmentDocumentReferenceId)
    }

    private fun openEditConsumption(documentId: Long?) {
        // A null documentId opens the editor for a new record.
        EditConsumptionActivity.newInstance(this, addonType, spaceId, documentId, assignmentDocumentReferenceId)
    }

    private fun createEmptyConsumption() {
        val reservations = spaceConsumptionPresenter.reservationList
        // The dialog appears only when the setting is on and at least one reservation is loaded;
        // otherwise the record is created without a reservation.
        if (Settings.enable_space_consumption_on_reservation?.isSettingEnabled() == true && reservations.isNotEmpty()) {
            ConsumptionReservationDialog().apply {
                arguments = ConsumptionReservationDialog.generateArgs(spaceId, addonType, reservations.toList())
            }.show(supportFragmentManager, TAG_RESERVATION_DIALOG)
        } else {
            spaceConsumptionPresenter.createNewEmptyConsumption(addonType, spaceId)
        }
    }

    /**
     * The dialog's callback passes back the space and type it was given, plus the chosen
     * reservation, which may be null.
     */
    override fun onReservationItemClicked(spaceId: Long, addonType: AddonType, reservationId: Long?) {
        spaceConsumptionPresenter.createNewEmptyConsumption(addonType, spaceId, reservationId)
    }

    /**
     * Example: with the counter at -1, a record with two models gets sub ids -1 and -2, then -3
     * for its edit row, and the next record starts at -4. Each sub row's parent is set, so the
     * click handler can find its record.
     */
    private fun newItem(consumption: SpaceConsumption, models: List<SpaceConsumption.Model>): SpaceConsumptionItem =
        SpaceConsumptionItem(consumption, getCurrencyLocale(), getDateLocale(), addonType).apply {
            val parent = this
            subItems = (models.map { ConsumptionSubItem(nextSubItemId--, it) } +
                    ConsumptionSubItem(nextSubItemId--, isAddEditItem = true))
                .onEach { it.parent = parent }.toMutableList<ISubItem<*>>()
        }

    private fun showEmpty() {
        // Reads the adapter's count, so it must run after each change to the list.
        findViewById<TextView>(R.id.consumption_empty_text)?.visibility = if (fastItemAdapter.adapterItemCount == 0) View.VISIBLE else View.GONE
    }

    override fun showData(data: Map<SpaceConsumption, List<SpaceConsumption.Model>>) {
        // Records are ordered newest first by created time, and this replaces every row.
        fastItemAdapter.setNewList(data.entries.sortedByDescending { it.key.created }.map { newItem(it.key, it.value) })
        showEmpty()
    }

    override fun addConsumptionItem(consumption: SpaceConsumption, models: List<SpaceConsumption.Model>) {
        // Records of other addon types are ignored, so they never show up in this list.
        if (consumption.addonId != addonType.id) return
        // New records go to the top, in keeping with the newest-first order.
        fastItemAdapter.add(0, newItem(consumption, models))
        showEmpty()
    }

    override fun updateConsumptionItem(consumption: SpaceConsumption, models: List<SpaceConsumption.Model>) {
        if (consumption.addonId != addonType.id) return
        // The row is looked up by its identifier; a negative result means it isn't listed.
        val position = fastItemAdapter.getAdapterPosition(consumption.documentId)
        // An update for a record not yet listed is treated as an addition.
        if (position < 0) addConsumptionItem(consumption, models)
        else {
            // An open record's rows go with it and the new record opens in its place with its own rows.
            val expandable = fastItemAdapter.getExpandableExtension()
            val open = (fastItemAdapter.getAdapterItem(position) as? SpaceConsumptionItem)?.isExpanded == true
            expandable.collapse(position)
            fastItemAdapter.set(position, newItem(consumption, models))
            if (open) expandable.expand(position)
        }
    }

    /**
     * Removal has no addon type check; a record not in the list only refreshes the empty text.
     */
    override fun removeConsumptionItem(consumption: SpaceConsumption) {
        val position = fastItemAdapter.getAdapterPosition(consumption.documentId)
        if (position >= 0) {
            // Collapsing first takes the record's sub rows out of the adapter along with it.
            fastItemAdapter.getExpandableExtension().collapse(position)
            fastItemAdapter.remove(position)
        }
        showEmpty()
    }

    override fun updateConsumptionAddonItem(item: ConsumptionAddonItem) {
        val languageId = sharedPreferences.getLanguageId()
        fastItemAdapter.adapterItems.filterIsInstance<SpaceConsumptionItem>().forEach { parent ->
            val subItems = parent.subItems.map { sub ->
                val model = (sub as? ConsumptionSubItem)?.model
                if (model != null && model.id == item.id)
                    // The sub row keeps its identifier; the new price is taken, and the title in
                    // the current language falls back to the old name when that language is
                    // missing.
                    ConsumptionSubItem(sub.identifier, model.copy(price = item.price, name = item.langTitle[languageId] ?: model.name)).also { it.parent = parent }
                else sub
            }
            parent.subItems = subItems.toMutableList()
        }
        // Sub rows are replaced without per-row notifications, so the whole list is redrawn.
        fastItemAdapter.notifyAdapterDataSetChanged()
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down, so it stops calling into
        // this view.
        spaceConsumptionPresenter.detachView()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ADDON_TYPE = "addonType"
        private const val EXTRA_SPACE_ID = "spaceId"
        private const val EXTRA_AUTO_FINISH = "autoFinish"
        private const val EXTRA_QUANTITY = "quantity"
        private const val EXTRA_ASSIGNMENT_DOC_REF_ID = "assignmentDocumentReferenceId"
        private const val TAG_RESERVATION_DIALOG = "consumption_reservation_dialog"

        /**
         * quantity is the number of records the caller already shows; -1 when unknown.
         * assignmentDocumentReferenceId names an urgent assignment completed once a record is saved.
         */
        fun newInstance(
            context: Context,
            addonType: AddonType,
            spaceId: Long,
            autoFinish: Boolean = false,
            quantity: Int = -1,
            assignmentDocumentReferenceId: String? = null
        ) {
            // Launches the screen without returning it, using the extras the getters above read.
            context.startActivity(Intent(context, ConsumptionDetailsActivity::class.java).apply {
                putExtra(EXTRA_ADDON_TYPE, addonType)
                putExtra(EXTRA_SPACE_ID, spaceId)
                putExtra(EXTRA_AUTO_FINISH, autoFinish)
                putExtra(EXTRA_QUANTITY, quantity)
                // The extra is added only when present, so the getter returns null otherwise.
                assignmentDocumentReferenceId?.let { putExtra(EXTRA_ASSIGNMENT_DOC_REF_ID, it) }
                // A context that isn't an Activity has no task to start into, so a new task is
                // requested.
                if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
