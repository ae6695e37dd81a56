/*
 * Shows the pending notifications of one type as a list that the user has to confirm, with back
 * presses swallowed. show() schedules an alarm clock whose PendingIntent opens this activity,
 * carrying the type as an extra. That type then picks both the theme and the query. Once Firestore
 * is initialised, the presenter loads notifications for the current user, and showNotifications
 * fills the adapter. The screen closes on confirm, on an empty result, on a missing user id, or
 * after the callback forwards to the activity built by NotificationActionReceiver.
 */
package si.peldero.facility.notification.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import javax.inject.Inject
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.with
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.notification.NotificationActionReceiver
import si.peldero.facility.notification.NotificationType
import si.peldero.facility.notification.Parameters
import si.peldero.facility.ui.NotificationDivider
import si.peldero.facility.util.getDateLocale

class NotificationActivity : FirestoreActivity() {


    @Inject
    lateinit var presenter: NotificationPresenter

    /**
     * Read lazily from the extra written by show(). When the intent or the extra is missing, the
     * escalation-assignment type is used, which also makes applyTheme pick the escalation style.
     */
    private val notificationType: String by lazy {
        intent?.extras?.getString("notification_type") ?: NotificationType.EscalationAssignment.type
    }

    private val fastAdapter: FastItemAdapter<NotificationItem> by lazy {
        FastItemAdapter<NotificationItem>()
    }

    override val layoutId: Int = R.layout.activity_notification

    /**
     * The presenter field is lateinit, so inject has to run before attachView can use it.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun applyTheme() {
        setTheme(
            when(notificationType){
                NotificationType.EscalationAssignment.type -> R.style.NotificationActivityStyle_Escalation
                else -> R.style.NotificationActivityStyle
            }
        )
    }

    /**
     * Registered with this activity as lifecycle owner in onFirestoreInitialed. Being enabled and
     * doing nothing, it consumes every back press.
     */
    private val callback = object : androidx.activity.OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // back press is disabled in this activity
        }
    }

    override fun onFirestoreInitialed(bundle: Bundle?) {
        onBackPressedDispatcher.addCallback(this, callback)

        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).apply {
            adapter = fastAdapter
        }
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            .addItemDecoration(NotificationDivider(this))

        // Confirming marks the event of every item held by the adapter as seen, not only the rows
        // on screen, then closes the activity.
        findViewById<androidx.cardview.widget.CardView>(R.id.notification_confirm)
            .setOnClickListener {
                val events = fastAdapter.adapterItems.map { it.model.event }
                presenter.updateEventsAsSeen(this, events)
                finish()
            }

        // A failure reading the user id is reported as non-fatal. Both that failure and a null id
        // finish the activity and return before anything is loaded.
        val userId = try {
            sharedPreferences.getUserId()
        }catch (e: Exception){
            recordNonFatalException(e)
            null
        } ?: run {
            finish()
            return
        }

        // The callback receives one notification and marks its event seen. It then builds the
        // follow-up intent from the event, the assignment type, the consumption add-on id and the
        // parsed dataId, and replaces this screen with it.
        presenter.loadNotifications(notificationType, userId, getDateLocale()){ notification ->

            presenter.updateEventAsSeen(this, notification.event)

            val intent = NotificationActionReceiver.getActivityIntent(
                this,
                notificationType,
                Parameters(
                    event = notification.event,
                    assignmentType = notification.assignment?.type,
                    consumptionTypeId = notification.consumption?.addonId,
                    dataId = notification.dataId
                )
            )

            ContextCompat.startActivity(this, intent, null)
            finish()
        }
    }



    /**
     * An empty list closes the screen, so no blank list is shown. Otherwise items are diffed into
     * the adapter newest first by event creation time, and the true argument lets the diff detect
     * moves.
     */
    fun showNotifications(notifications: List<NotificationItem>){
        if (notifications.isEmpty()){
            finish()
            return
        }
        FastAdapterDiffUtil.set(
            fastAdapter.itemAdapter,
            notifications.sortedByDescending { it.model.event.created },
            true
        )
    }




    override fun showError(cause: Throwable) {
        // do nothing
    }

    companion object {

        /**
         * Sets an alarm clock for the given epoch-millisecond time, with no show intent in the
         * alarm info. Returns false only when the alarm service is unavailable. The request code
         * and target are fixed and FLAG_UPDATE_CURRENT is used, so a later call reuses the same
         * PendingIntent, replacing its extras and the earlier alarm.
         */
        fun show(context: Context, type: String?, dateTimeInMillis: Long): Boolean {
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (alarmService != null) {
                alarmService.setAlarmClock(
                    AlarmManager.AlarmClockInfo(
                        dateTimeInMillis,
                        null
                    ),
                    getPendingIntent(
                        context,
                        bundleOf(
                            "notification_type" to type
                        )
                    )
                )

                return true
            }
            return false
        }

        private fun getPendingIntent(context: Context, bundle: Bundle) = PendingIntent.getActivity(
            context,
            211,
            getIntent(context, bundle),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        /**
         * The package name is set as the data URI, and the notification_type bundle is copied in
         * as extras for the lazy property to read.
         */
        private fun getIntent(context: Context, bundle: Bundle): Intent {
            return Intent(
                context,
                NotificationActivity::class.java
            )
                .setData(Uri.parse(context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.with(Intent.FLAG_ACTIVITY_SINGLE_TOP).with(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                .putExtras(bundle)
        }
    }


}
