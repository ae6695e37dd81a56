/*
 * Shows a transparent connectivity warning in either a Firestore-sync variant or a network
 * variant, chosen by whether the fragment tag contains "Firestore". onViewCreated fills a
 * last-time line as HH:mm from shared preferences and wires a browser button that fires a VIEW
 * intent for FLEX_URI. It also wires a cancel button that stores the popup time. onResume
 * re-checks whether any app can handle that intent and enables or greys the button to match.
 * onDestroyView drops view references and listeners, and dismissal logs an analytics event under a
 * key subclasses can override. The host must be a BaseActivity, because several casts are
 * unchecked and throw otherwise.
 */
package si.peldero.facility.common

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Date
import si.peldero.common.preferences.getFirestoreSyncedTime
import si.peldero.common.preferences.getOnlineTime
import si.peldero.common.preferences.saveTimeSinceDialogPopup
import si.peldero.common.utils.FormatUtils
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexFullscreenDialog
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.network.api.FirestoreUtil

open class SmallNoWifiDialog : FlexFullscreenDialog() {

    override val styleResId: Int
        get() = R.style.FullScreenDialogStyleTransparent

    override val layoutResId = R.layout.no_wifi_dialog_layout

    private var dialogTitle: TextView? = null
    private var dialogContent: TextView? = null
    /**
     * Subclasses can read this view but only this class assigns it; it is null before
     * onViewCreated and after onDestroyView.
     */
    protected var lastTimeOnline: TextView? = null
    private set
    private var btnOpenWeb: View? = null
    private var btnCancel: View? = null
    private var openWebDescription: TextView? = null
    private var dialogImage: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialogTitle = view.findViewById(R.id.dialog_title)
        dialogContent = view.findViewById(R.id.dialog_content)
        val dialogType: TextView = view.findViewById(R.id.no_wifi_dialog_title)
        dialogImage = view.findViewById<ImageView>(R.id.no_wifi_dialog_image).apply {
            setImageResource(R.drawable.ic_warning_phone)
        }
        val lastTimeDescription: TextView = view.findViewById(R.id.no_wifi_dialog_last_time_description)
        // apply returns the same TextView, so lastTimeOnline refers to the description view once
        // its text is set.
        lastTimeOnline = lastTimeDescription.apply {
            if (this@SmallNoWifiDialog.tag?.contains("Firestore") == true) {
                dialogType.text = "Firestore"
                // Shows the earlier of the stored sync time and FirestoreUtil.syncDocumentTime:
                // stored 10:30 and document 10:00 gives "10:00", and equal times show the stored
                // one.
                if ((activity as BaseActivity).sharedPreferences.getFirestoreSyncedTime() > FirestoreUtil.syncDocumentTime) {
                    text = String.format(
                        "%s: %s",
                        TranslationUtil.getString(lastTimeDescription.context, R.string.last_time_synced),
                        FormatUtils.formatDate(
                            "HH:mm",
                            Date(FirestoreUtil.syncDocumentTime)
                        )
                    )
                } else {
                    text = String.format(
                        "%s: %s",
                        TranslationUtil.getString(lastTimeDescription.context, R.string.last_time_synced),
                        FormatUtils.formatDate(
                            "HH:mm",
                            Date((activity as BaseActivity).sharedPreferences.getFirestoreSyncedTime())
                        )
                    )
                }
            } else {
                // Any other tag, including a null tag, takes this branch and shows the last online
                // time.
                dialogType.text = "Network"
                text = String.format(
                    "%s: %s",
                    TranslationUtil.getString(
                        lastTimeDescription.context,
                        R.string.no_internet_dialog_device_last_time_online
                    ),
                    FormatUtils.formatDate(
                        "HH:mm",
                        Date((activity as BaseActivity).sharedPreferences.getOnlineTime())
                    )
                )
            }
        }
        btnOpenWeb = view.findViewById<View>(R.id.open_browser_button).apply {
            setOnClickListener {
                // If no app can take the intent, startActivity throws and the handler disables the
                // button, hides the description and records the exception instead of crashing.
                try {
                    startActivity(intent)
                } catch (t: Throwable) {
                    openWebDescription?.visibility = View.GONE
                    btnOpenWeb?.isEnabled = false
                    btnOpenWeb?.let { it.setBackgroundTintRes(R.color.red) }
                    (activity as? BaseActivity)?.recordNonFatalException(t)
                }
            }
        }
        // The Firestore variant hides the browser button and replaces the title and body text;
        // onResume still updates its enabled state, but it stays hidden.
        if (tag?.contains("Firestore") == true) {
            btnOpenWeb?.visibility = View.GONE
            dialogTitle?.text = context?.getText(R.string.dialog_data_not_synced_title)
            dialogContent?.text = context?.getText(R.string.dialog_data_not_synced_find_reliable_network)
        }
        openWebDescription = view.findViewById(R.id.open_browser_description)
        // The nullable lookup means a layout without this button leaves btnCancel null and
        // installs no listener.
        btnCancel = view.findViewById<View?>(R.id.photo_capture_btn_cancel)?.also {
            it.setOnClickListener {
                onDismiss()
                // Writes the current wall-clock milliseconds to the activity's shared preferences
                // after onDismiss() runs.
                saveTimeSinceDialogPopup(
                    (activity as BaseActivity).sharedPreferences,
                    System.currentTimeMillis())
            }
        }
    }

    /**
     * This runs on every resume, so the button follows browsers installed or removed while the
     * dialog was in the background.
     */
    override fun onResume() {
        super.onResume()
        btnOpenWeb?.let {
            val activity = resolveActivity(it.context)
            // No handler gives a grey, disabled button with the description visible; a handler
            // gives a red, enabled button with the description hidden.
            it.isEnabled = if (activity == null) {
                openWebDescription?.visibility = View.VISIBLE
                it.setBackgroundTintRes(R.color.gray_bright)
                false
            } else {
                openWebDescription?.visibility = View.GONE
                it.setBackgroundTintRes(R.color.red)
                true
            }
        }
    }

    /**
     * References are cleared before super so they do not hold the destroyed view hierarchy;
     * subclasses must not read lastTimeOnline after this.
     */
    override fun onDestroyView() {
        dialogImage?.setImageDrawable(null)
        dialogImage = null
        lastTimeOnline?.text = null
        lastTimeOnline = null
        btnOpenWeb?.setOnClickListener(null)
        btnOpenWeb = null
        btnCancel?.setOnClickListener(null)
        btnCancel = null
        super.onDestroyView()
    }

    /**
     * Open so subclasses can log dismissal under their own event key.
     */
    open val analyticsDismissEventKey = "SMALL_NO_WIFI_DIALOG_DISMISS"

    override fun onDismiss(dialog: DialogInterface) {
        (activity?.application as? FacilityApplication)
            ?.logAnalyticsEvent(analyticsDismissEventKey)
        super.onDismiss(dialog)
    }

    /**
     * The getter builds a new Intent on each access, for both the click and the resolve check.
     */
    private val intent: Intent
        get() = Intent(Intent.ACTION_VIEW).apply { data = FLEX_URI }

    private fun resolveActivity(context: Context): ComponentName? =
        intent.resolveActivity(context.packageManager)

    companion object {
        private val FLEX_URI: Uri = Uri.parse("https://www.product-site.example/")
    }
}
