/*
 * Opens for the guest id that newInstance puts in the intent. Once Firestore is ready it asks
 * GuestGeneralInfoPresenter for that guest's reservations and handles the answer in showData. The
 * toolbar starts with a generic title and switches to the guest's full name once a reservation
 * listing the guest arrives.
 */
package si.peldero.facility.guests.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import javax.inject.Inject
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.util.getFullName

/**
 * One guest: the spaces of the guest's current reservations and the guest's activity. The pager
 * is built once the reservations are known, since the activity tab lists their spaces' tasks.
 */
class GuestDetailsActivity : FirestoreActivity(), GeneralGuestInfoContract.View {

    @Inject
    lateinit var generalInfoPresenter: GuestGeneralInfoPresenter

    override val layoutId: Int = R.layout.guests_details_activity

    /**
     * A missing extra gives -1, and that value is passed to the presenter as it is.
     */
    private val guestId: Long get() = intent.getLongExtra(EXTRA_GUEST_ID, -1)

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        mainActivityPresenter.attachView(this)
        generalInfoPresenter.attachView(this)
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = TranslationUtil.getString(this, R.string.guest)
        generalInfoPresenter.getGuestInfo(guestId)
    }

    override fun showData(data: Map<Reservation, List<Space>>) {
        // The name comes from the first matching guest entry across all reservations; if none
        // matches, the title set in onFirestoreInitialed stays.
        data.keys.asSequence().flatMap { it.guests.asSequence() }.firstOrNull { it.id == guestId }?.let {
            supportActionBar?.title = it.getFullName(this)
        }
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // Only the first emission builds the pager; later reservation changes reach the tabs
        // through their own presenters.
        if (viewPager.adapter == null) {
            // Space ids are flattened over all reservations and deduplicated, so spaces [4, 7] and
            // [7] become [4, 7].
            viewPager.adapter = GuestDetailsViewPagerAdapter(this, supportFragmentManager, guestId,
                data.values.flatten().map { it.id }.distinct())
            findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up only finishes this activity, which returns to the screen that started it.
        finish()
        return true
    }

    override fun onDestroy() {
        generalInfoPresenter.detachView()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_GUEST_ID = "guestId"

        fun newInstance(context: Context, guestId: Long) {
            context.startActivity(Intent(context, GuestDetailsActivity::class.java).putExtra(EXTRA_GUEST_ID, guestId))
        }
    }
}
