/*
 * Lets the user pick maids for duty and returns their ids to the caller. startForResult passes the
 * preselected ids and a space type; the presenter loads matching users and calls showData, which
 * lists preselected users first. Taps toggle ids in selectedMaids, and the confirm button returns
 * that list under the same extra key with result code 401, which the caller reads back with
 * getResultData. Back first closes search if it is open and otherwise finishes.
 */
package si.peldero.facility.workallocation.addmaid

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import si.peldero.common.models.FlexUser
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListActivity

class AddMaidForWorkActivity : FlexListActivity(), AddMaidContract.View {

    @Inject
    lateinit var presenter: AddMaidPresenter

    override val layoutId = R.layout.add_housekeeper_for_work_activity
    /**
     * Toggle rule: a tapped id is added when absent and removed when present, so an id never
     * appears twice.
     */
    override val adapter = UserListRecyclerAdapter { maidId ->
        if (selectedMaids.contains(maidId)) {
            selectedMaids.remove(maidId)
        } else {
            selectedMaids.add(maidId)
        }
    }

    /**
     * Starts empty; it is not seeded from the ids in the launch intent.
     */
    val selectedMaids = mutableListOf<Long>()


    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The view is attached right after injection so presenter callbacks can reach this
        // activity.
        presenter.attachView(this)
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = TranslationUtil.getString(this, R.string.choose_maids_on_duty)

        // Falls back to space type 0 when the launching intent carries no spaceType extra.
        presenter.loadUsers(intent.getIntExtra("spaceType", 0))
        onBackPressedDispatcher.addCallback(this, callback)
        findViewById<android.view.View>(R.id.btn_confirm).setOnClickListener {
            val data = Intent()
            putResultData(data, selectedMaids)
            // Result code 401 is the same number startForResult uses as its request code.
            setResult(401, data)
            finish()
        }

        // The count comes from the launch intent and does not change as taps toggle selections.
        findViewById<TextView>(R.id.maids_count).text = String.format("%s: %s", getString(R.string.maids_on_duty), getSelectedUserIds(intent).size)
    }


    override fun showData(data: List<FlexUser>) {

        val recycler_view = findViewById<RecyclerView>(R.id.recycler_view)
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        // Sorting on !contains puts selected users first, since false orders before true, and the
        // stable sort keeps the original order within each group: users [A, B, C] with C selected
        // become [C, A, B].
        adapter.initUserItems(this, data.sortedWith(compareBy { !getSelectedUserIds(intent).contains(it.id) }), getSelectedUserIds(intent))
    }

    override fun showError(cause: Throwable) {
        findViewById<RecyclerView>(R.id.recycler_view)?.let {
            // The snackbar is indefinite, staying until the user taps Okay.
            val snackbar = Snackbar.make(it, R.string.error_something_went_wrong, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.Okay) {
                snackbar.dismiss()
            }
            snackbar.show()
        }
        // Every error reported here is also passed to presenter.logout together with its cause.
        presenter.logout(baseContext, cause)
    }

    companion object {
        /**
         * Uses the same extra key as the launch intent, so one key serves both directions.
         */
        private fun putResultData(intent: Intent, maidIds: List<Long>) {
            intent.putExtra("EXTRA_SELECTED_USERS_IDS", maidIds.toLongArray())
        }

        private fun getSelectedUserIds(intent: Intent): List<Long> {
            return intent.getLongArrayExtra("EXTRA_SELECTED_USERS_IDS")?.toList() ?: listOf()
        }

        /**
         * Returns an empty list when the result intent has no id array.
         */
        fun getResultData(intent: Intent): List<Long> {
            return intent.getLongArrayExtra("EXTRA_SELECTED_USERS_IDS")?.toList() ?: listOf()
        }

        fun startForResult(fragment: Fragment, userIds: List<Long>, spacesType: SpacesType) {
            val intent = Intent(fragment.activity, AddMaidForWorkActivity::class.java)
            intent.putExtra("EXTRA_SELECTED_USERS_IDS", userIds.toLongArray())
            intent.putExtra("spaceType", spacesType.type)
            fragment.startActivityForResult(intent, 401)
        }
    }

    /**
     * Enabled from creation; search gets the first chance to consume back before the activity
     * finishes.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (closeSearchOnBackPressed()) return
            finish()
        }
    }
}
