/*
 * Holds shared extension helpers for the facility app: provider URIs for attachment files,
 * keyboard control, fragment and dialog display, dimensions and locales, guest birthdays,
 * assignment state options and connectivity checks. Attachment URIs come from
 * generateAttachmentFileUri through File.getUri. copyToFlexIfNeeded uses the same path to bring
 * content from other apps under the app's provider, and getLocalFile can then map such a URI back
 * to a file. Screens are shown through AppCompatActivity.showFragment, which hides the visible
 * fragments in the target container and adds the new one in a single transaction. Dialog helpers
 * look up their fragment by tag first, so one already added is not shown again. The locale helpers
 * read stored preference text and fall back to the device default when an exception occurs.
 */
package si.peldero.facility.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar

import si.peldero.facility.R

import java.io.File
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.Guest
import si.peldero.common.models.Reservation
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.UserFile
import si.peldero.common.utils.copyFile
import si.peldero.common.utils.generateAttachmentFile
import si.peldero.common.utils.getAttachmentFile
import si.peldero.common.utils.getFileExtension
import si.peldero.common.utils.LogError
import si.peldero.facility.FacilityApplication
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.dialog.FlexInputDialog
import si.peldero.facility.common.dialog.FlexMessageDialog

/**
 * Maps the file to a content URI under the app's own provider authority. If the file lies outside
 * the paths that provider shares, getUriForFile throws, the error is logged and null comes back,
 * so every caller must handle null.
 */
internal fun File.getUri(context: Context): Uri? {
    return try {
        FileProvider.getUriForFile(context, "si.peldero.facility.fileProvider", this)
    } catch (ex: Exception) {
        LogError(ex, "error while getting File URI!")
        null
    }
}

/**
 * A URI already under the app's provider authority is returned as it is. Any other URI is copied
 * into a newly generated attachment file with the same extension. The result is null when no
 * extension is found, when no destination URI can be made, or when copyFile reports failure.
 */
internal fun Uri.copyToFlexIfNeeded(context: Context): Uri? {
    return when (this.authority == "si.peldero.facility.fileProvider") {
        true -> this
        else -> this.getFileExtension(context)?.let { ext ->
            val destinationUri = context.generateAttachmentFileUri(ext)
            if (destinationUri != null && copyFile(context, destinationUri)) destinationUri
            else null
        }
    }
}

/**
 * Only URIs under the app's own provider can be resolved. The last path segment is used as the
 * document id for getAttachmentFile, so a foreign URI, or one with no path, gives null.
 */
internal fun Uri.getLocalFile(context: Context): File? {
    if (this.authority != "si.peldero.facility.fileProvider") return null

    val documentId = this.lastPathSegment ?: return null
    return getAttachmentFile(context, documentId)
}

/**
 * Passes the extension text held by the enum entry on to the String overload.
 */
internal fun Context.generateAttachmentFileUri(extension: UserFile.Extension): Uri? =
    generateAttachmentFileUri(extension.extension)

/**
 * Creates a new attachment file for the extension and returns its provider URI, or null when
 * getUri fails.
 */
internal fun Context.generateAttachmentFileUri(extension: String): Uri? =
    generateAttachmentFile(this, extension).getUri(this)

/**
 * Returns null when no provider URI can be made for the document, so callers must check the result
 * before starting an activity with it.
 */
internal fun Activity.createIntentForDocument(userFile: UserFile): Intent? {
    // Builds a view intent for the document stored in the app's documents directory
    val directory = File(filesDir, "documents")
    // The result is ignored. The call only creates the directory when it is missing and does
    // nothing when it already exists.
    directory.mkdir()
    val document = File(directory, userFile.fileName)
    // Holds the MIME type looked up from the stored extension, or null when the map has no entry
    // for it.
    val extension: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(userFile.extension)
    val uri = document.getUri(applicationContext)
    if (uri == null) return null

    // setDataAndType below replaces the type set on the share builder with the looked-up MIME
    // type. The read-grant flag lets the receiving app open the provider URI.
    val intent = ShareCompat.IntentBuilder(this).setStream(uri).setType("text/html").intent
        .setAction(Intent.ACTION_VIEW)
        .setDataAndType(uri, extension)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    return intent
}

/**
 * Uses the fragment's root view for the window token. When the fragment is detached, activity is
 * null and nothing happens.
 */
internal fun Fragment.hideKeyboard() {
    activity?.hideKeyboard(view)
}

/**
 * Passes the focused view. With nothing focused, the Context overload falls back to a new view.
 */
internal fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus)
}

/**
 * Builds one model for each entry of addonItems, using the entry key as the add-on id and the
 * value as the quantity. Price and title come from the matching item in the given list. Ids with
 * no match get price 0.0 and an empty name, and a null map gives an empty list.
 */
internal fun SpaceConsumption.mapAddonItemsToConsumption(
    consumptionAddonAddonItems: List<ConsumptionAddonItem>,
    languageId: String,
): List<SpaceConsumption.Model> {
    val consumptions = mutableListOf<SpaceConsumption.Model>()
    addonItems?.entries?.forEach {
        val addonId = it.key.toLong()
        val quantity = it.value
        consumptions.add(
            SpaceConsumption.Model(
                id = addonId,
                quantity = quantity,
                price = consumptionAddonAddonItems.firstOrNull { it.id == addonId }?.price
                    ?: 0.0,
                name = consumptionAddonAddonItems.firstOrNull { it.id == addonId }?.langTitle?.get(
                    languageId) ?: ""
            )
        )
    }
    return consumptions
}

/**
 * When view is null, the token comes from a new View that is not attached to any window, so its
 * token is null.
 */
internal fun Context.hideKeyboard(view: View?) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view?.windowToken ?: View(this).windowToken, 0)
}

/**
 * Uses the view's own window token, so it acts only while the view is attached.
 */
internal fun View.hideKeyboard() {
    val inputMethodManager =
        context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Focus is requested first so that the forced toggle brings up input for this field.
 * toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
 */
internal fun EditText.showKeyboard() {
    requestFocus()
    val inputMethodManager =
        context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
}

/**
 * Sets Done as the field's IME action and runs listener, with the field as receiver, when that
 * action fires.
 */
internal fun EditText.setActionDoneListener(listener: TextView.() -> Unit) {
    imeOptions = EditorInfo.IME_ACTION_DONE
    setEditorActionListener(EditorInfo.IME_ACTION_DONE, listener)
}

/**
 * Returns true, and so consumes the event, only for the matching action id. Any other action keeps
 * its default handling.
 */
private fun EditText.setEditorActionListener(imeActionId: Int, listener: TextView.() -> Unit) {
    setOnEditorActionListener { view, actionId, _ ->
        if (actionId == imeActionId) {
            listener(view)
            true
        } else {
            false
        }
    }
}

/*
 * FRAGMENT EXTENSIONS
 */

internal fun BaseFragment.showFragment(
    targetFragment: BaseFragment,
    fragmentTag: String,
    addToBackStack: Boolean,
    bundle: Bundle?,
    @IdRes containerId: Int = R.id.fragment_container,
    block: ((FragmentTransaction, Fragment) -> Unit)? = null,
) {
    (activity as BaseActivity).showFragment(targetFragment, fragmentTag, addToBackStack, bundle, this, containerId, block)
}

/**
 * Adds the screen to containerId in one transaction. commitAllowingStateLoss lets this run even
 * after the activity has saved its state, but then the change can be lost when the state is
 * restored.
 */
internal fun AppCompatActivity.showFragment(
    targetFragment: BaseFragment,
    fragmentTag: String,
    addToBackStack: Boolean,
    bundle: Bundle? = null,
    fragment: BaseFragment? = null,
    @IdRes containerId: Int = R.id.fragment_container,
    block: ((FragmentTransaction, Fragment) -> Unit)? = null,
) {
    // A fragment registered under the tag but no longer added is reused instead of targetFragment,
    // and it receives the new bundle if one is given. One still added (e.g. an earlier space's
    // details) stays beneath, and targetFragment is added over it.
    val oldFragment = supportFragmentManager.findFragmentByTag(fragmentTag)?.takeIf { !it.isAdded }
    val transaction = supportFragmentManager.beginTransaction()
    // The screens beneath are hidden while this one is over them (back shows them again).
    supportFragmentManager.fragments.filter { it.id == containerId && !it.isHidden }.forEach { transaction.hide(it) }
    // The fragment that is actually added is the one that gets the bundle, and the same fragment
    // is later passed to block.
    if (oldFragment != null) {
        bundle?.let { oldFragment.arguments = it }
        transaction.add(containerId, oldFragment)
    }
    else {
        bundle?.let { targetFragment.arguments = it }
        transaction.add(containerId, targetFragment)
    }

    // The back stack entry is named by the tag, so popping it removes the added fragment and
    // undoes the hide calls.
    if (addToBackStack) {
        transaction.addToBackStack(fragmentTag)
    }

    // block runs before commit, so it can still add animations or more operations to the same
    // transaction.
    block?.invoke(transaction, oldFragment ?: targetFragment)

    transaction.commitAllowingStateLoss()
}

/**
 * Queues one pop for each entry counted now. popBackStack is asynchronous, so the count does not
 * drop while the loop runs. Example: three entries give three queued pops.
 */
internal fun FragmentManager.popEntireFragmentBackStack() {
    repeat(backStackEntryCount) {
        popBackStack()
    }
}

internal fun FragmentManager.getCurrentFragment(@IdRes containerId: Int): Fragment? {
    // Returns the first visible fragment in the given container
    return fragments.filter { it.id == containerId && !it.isHidden }.firstOrNull()
}

/**
 * Shows an input dialog with Confirm and Cancel options. The result is delivered under requestKey,
 * whose default is built from the tag, so dialogs with different tags get different keys.
 */
internal fun FragmentManager.showInputDialog(
    tag: String,
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    inputType: Int,
    isRequired: Boolean = true,
    @StringRes errorMessage: Int = R.string.error_enter_message_reason,
    extras: Bundle? = null,
    isCancelable: Boolean = true,
    requestKey: String = "dialog-$tag-result_request",
) {
    val dialogArgs = FlexInputDialog.generateArgs(
        titleResId = titleRes,
        messageResId = Resources.ID_NULL,
        inputHintResId = hintRes,
        inputType = inputType,
        inputMandatory = isRequired,
        inputMandatoryWarningResId = errorMessage,
        options = listOf(
            FlexMessageDialog.Option.CONFIRM,
            FlexMessageDialog.Option.CANCEL
        ),
        resultRequestKey = requestKey,
        additionalArgs = extras,
        isCancelable = isCancelable,
    )

    // A dialog fragment already registered under the tag is reused, and nothing is shown if it is
    // still added, which prevents duplicates on repeated calls. A fragment under the tag that is
    // not a DialogFragment is ignored and a new dialog is created.
    val oldDialog = findFragmentByTag(tag)
    val newDialog = (oldDialog as? DialogFragment) ?: FlexInputDialog()
    if (!newDialog.isAdded) {
        newDialog.arguments = dialogArgs
        newDialog.show(this, tag)
    }
}

/**
 * Follows the same reuse-by-tag flow as the input dialog, with a message resource and a single OK
 * option by default.
 */
internal fun FragmentManager.showMessageDialog(
    tag: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    options: List<FlexMessageDialog.Option> = listOf(FlexMessageDialog.Option.OK),
    extras: Bundle? = null,
    isCancelable: Boolean = true,
    requestKey: String = "dialog-$tag-result_request",
) {
    val dialogArgs = FlexMessageDialog.generateArgs(
        titleResId = titleRes,
        messageResId = messageRes,
        options = options,
        resultRequestKey = requestKey,
        additionalArgs = extras,
        isCancelable = isCancelable,
    )

    val oldDialog = findFragmentByTag(tag)
    val newDialog = (oldDialog as? DialogFragment) ?: FlexMessageDialog()
    if (!newDialog.isAdded) {
        newDialog.arguments = dialogArgs
        newDialog.show(this, tag)
    }
}

/**
 * Same as the resource overload, but takes the message as ready text.
 */
internal fun FragmentManager.showMessageDialog(
    tag: String,
    @StringRes titleRes: Int,
    message: String,
    options: List<FlexMessageDialog.Option> = listOf(FlexMessageDialog.Option.OK),
    extras: Bundle? = null,
    isCancelable: Boolean = true,
    requestKey: String = "dialog-$tag-result_request",
) {
    val dialogArgs = FlexMessageDialog.generateArgs(
        titleResId = titleRes,
        message = message,
        options = options,
        resultRequestKey = requestKey,
        additionalArgs = extras,
        isCancelable = isCancelable,
    )

    val oldDialog = findFragmentByTag(tag)
    val newDialog = (oldDialog as? DialogFragment) ?: FlexMessageDialog()
    if (!newDialog.isAdded) {
        newDialog.arguments = dialogArgs
        newDialog.show(this, tag)
    }
}

/**
 * Uses YES and NO as the options, with the default result key built from the tag.
 */
internal fun FragmentManager.showYesNoDialog(
    tag: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    extras: Bundle? = null,
    isCancelable: Boolean = true,
) {
    showMessageDialog(
        tag = tag,
        titleRes = titleRes,
        messageRes = messageRes,
        options = listOf(FlexMessageDialog.Option.YES, FlexMessageDialog.Option.NO),
        extras = extras,
        isCancelable = isCancelable,
    )
}

/**
 * Uses SAVE and DISCARD_CHANGES as the options, with the default result key built from the tag.
 */
internal fun FragmentManager.showSaveDiscardChangesDialog(
    tag: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    extras: Bundle? = null,
    isCancelable: Boolean = true,
) {
    showMessageDialog(
        tag = tag,
        titleRes = titleRes,
        messageRes = messageRes,
        options = listOf(
            FlexMessageDialog.Option.SAVE,
            FlexMessageDialog.Option.DISCARD_CHANGES
        ),
        extras = extras,
        isCancelable = isCancelable,
    )
}

/**
 * Uses DELETE and CANCEL as the options, with the default result key built from the tag.
 */
internal fun FragmentManager.showDeleteCancelDialog(
    tag: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    extras: Bundle? = null,
    isCancelable: Boolean = true,
) {
    showMessageDialog(
        tag = tag,
        titleRes = titleRes,
        messageRes = messageRes,
        options = listOf(FlexMessageDialog.Option.DELETE, FlexMessageDialog.Option.CANCEL),
        extras = extras,
        isCancelable = isCancelable,
    )
}

/**
 * Returns the dimension in pixels for the current display, as an unrounded float.
 */
fun Context.dimen(@DimenRes resource: Int): Float {
    return this.resources.getDimension(resource)
}

/**
 * Returns whole pixels, and at least 1 for any non-zero size.
 */
fun Context.dimenPixelSize(@DimenRes resource: Int): Int {
    return this.resources.getDimensionPixelSize(resource)
}

/**
 * Converts dp to px and drops the fraction. Example: 10 dp at density 2.75 gives 27.5, returned as
 * 27.
 */
fun Context.dip(value: Int): Int {
    return fromDpToPx(value.toFloat(), this).toInt()
}

private fun fromDpToPx(dp: Float, context: Context): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}

/**
 * With true, adds a white-tinted check image centred over this layout inside its parent. With
 * false, removes the view tagged with this layout's id. The parent must be a ConstraintLayout, or
 * the casts throw ClassCastException.
 */
fun FrameLayout.filterSelectedImage(boolean: Boolean) {
    when {
        boolean -> {
            val imageView = ImageView(this.context)
            imageView.setImageResource(R.drawable.ic_check)
            imageView.id = View.generateViewId()
            // The tag ties the check image to this layout so that the false branch can find it
            // again.
            imageView.tag = this.id
            val constraintSet = ConstraintSet()
            (parent as ConstraintLayout).addView(imageView)
            // Layout params are set after addView and before the clone, so the cloned set includes
            // the new child.
            imageView.layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Cloning copies the parent's current constraints, so applying the set keeps the other
            // children where they are. Connecting all four sides to this layout centres the image
            // on it.
            constraintSet.clone(parent as ConstraintLayout)
            constraintSet.connect(imageView.id, ConstraintSet.TOP, this.id, ConstraintSet.TOP, 0)
            constraintSet.connect(
                imageView.id,
                ConstraintSet.BOTTOM,
                this.id,
                ConstraintSet.BOTTOM,
                0
            )
            constraintSet.connect(imageView.id, ConstraintSet.START, this.id, ConstraintSet.START, 0)
            constraintSet.connect(imageView.id, ConstraintSet.END, this.id, ConstraintSet.END, 0)
            constraintSet.applyTo(parent as ConstraintLayout)
            imageView.setImageTintRes(R.color.bg_white)
        }
        !boolean -> {
            (parent as ConstraintLayout).removeView((parent as ConstraintLayout).findViewWithTag(this.id))
        }
    }
    this.foreground
}

/**
 * Formats with the locale's currency symbol and separators; for example, 12.5 with Locale.GERMANY
 * gives 12,50 €. On any exception, the plain toString text is returned.
 */
fun Number.toCurrency(locale: Locale): String =
    try {
        NumberFormat.getCurrencyInstance(locale).format(this)
    }
    catch (e: Exception) {
        e.printStackTrace()
        toString()
    }

/**
 * Null or blank text maps to the en-GB tag rather than to the device locale. The catch branch
 * returns the device default.
 */
fun String?.toLocale(): Locale =
    try {
        Locale.forLanguageTag(
            when (this.isNullOrBlank()) {
                true -> "en-GB"
                false -> this
            }
        )
    }
    catch (e: Exception) {
        e.printStackTrace()
        Locale.getDefault()
    }

/**
 * Dates use the same stored locale as the user locale.
 */
fun Context.getDateLocale(): Locale = this.getUserLocale()

/**
 * Reads the tag stored under pref_time_date_locale. A missing value is null and so becomes en-GB
 * through toLocale.
 */
fun Context.getUserLocale(): Locale =
    try {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("pref_time_date_locale", null).toLocale()
    }
    catch (e: Exception) {
        e.printStackTrace()
        Locale.getDefault()
    }

/**
 * Reads the tag stored under pref_locale_currency, with the same en-GB fallback for a missing
 * value.
 */
fun Context.getCurrencyLocale(): Locale =
    try {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("pref_locale_currency", null).toLocale()
    }
    catch (e: Exception) {
        e.printStackTrace()
        Locale.getDefault()
    }

/**
 * The two Calendar instances are created once and reused for every guest, and calculateBirthday
 * resets the first one's time on each call. Guests for whom calculateBirthday returns null are
 * skipped.
 */
fun Reservation.calculateGuestsBirthday(): List<Birthday> {
    val calendar = Calendar.getInstance()
    val calendarToday = Calendar.getInstance()
    val birthdays = mutableListOf<Birthday>()
    guests.forEach { guest ->
        guest.calculateBirthday(calendar, calendarToday)?.let { birthday ->
            birthdays.add(birthday)
        }
    }
    return birthdays
}

/**
 * Returns null when birth_date is null or its toDate gives null. isToday compares only month and
 * day, so it is true on the birthday in any year.
 */
fun Guest.calculateBirthday(birthDate: Calendar = Calendar.getInstance(), today: Calendar = Calendar.getInstance()): Birthday? =
    birth_date?.toDate()?.let { birthDateInYear ->
        birthDate.time = birthDateInYear

        // age holds the full years elapsed. Example: born 15 Mar 1990, today 10 Mar 2024
        // gives 0 months and -5 days, so 34 - 1 = 33.
        val monthDifference = today[Calendar.MONTH] - birthDate[Calendar.MONTH]
        val dayDifference = today[Calendar.DAY_OF_MONTH] - birthDate[Calendar.DAY_OF_MONTH]
        val yearDifference = today[Calendar.YEAR] - birthDate[Calendar.YEAR]

        Birthday(
            date = birthDateInYear,
            isToday = monthDifference == 0 && dayDifference == 0,
            age = if (monthDifference < 0) {
                // A negative month difference means this year's birthday is still to come.
                // Calendar.MONTH runs from 0 to 11, but only the difference is used here.
                yearDifference - 1
            }
            else if (monthDifference == 0 && dayDifference < 0) {
                yearDifference - 1
            }
            else {
                yearDifference
            }
        )
    }

/**
 * Widens the window to fill the screen before show. The views are looked up after show, once the
 * custom layout has been inflated.
 */
fun Context.showNotesDialog(
    message: String,
    onCancelled: (() -> Unit)? = null,
) {
    val dialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        .setView(R.layout.notes_dialog)
        .create()

    dialog.window?.let { window ->
        WindowManager.LayoutParams().let { params ->
            params.copyFrom(window.attributes)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
        }
    }

    dialog.show()

    // Only the close image runs onCancelled. A dismissal by back press or outside tap does not
    // call it.
    dialog.findViewById<ImageView>(R.id.close)?.setOnClickListener {
        onCancelled?.invoke()
        dialog.dismiss()
    }

    dialog.findViewById<TextView>(R.id.message)?.text = message
}

/**
 * Only the exact text 1 counts as enabled, so values such as true or 01 return false.
 */
fun String.isSettingEnabled(): Boolean = this == "1"

/**
 * Shows fixed English text for 2000 ms, since Snackbar treats a positive duration as milliseconds.
 */
fun View.showDocumentNotSyncedMessage() {
    Snackbar.make(
        this,
        "Item is not synced yet, so no operation can be performed.",
        2000
    ).show()
}

/**
 * Checks five candidate states in a fixed order against the settings map for the assignment's
 * type, keyed by each state's value as text, and then removes the current state. ARCHIVED stays
 * only when the assignment is DONE. Example: the type allows DONE and ARCHIVED and the state is
 * SUBMITTED, so the result is just DONE. Missing settings, or no entry for the type, give an empty
 * list.
 */
fun assignmentStateChangeOptions(assignment: Assignment): List<Assignment.State> {
    val assignmentStateChangeOptions = mutableListOf<Assignment.State>()
    val source = AssignmentSettings.assignmentStates?.get(assignment.assignmentType.value)
    if (source != null) {
        with(Assignment.State.APPROVED) {
            if (source.containsKey(this.value.toString())) assignmentStateChangeOptions.add(this)
        }
        with(Assignment.State.SUBMITTED) {
            if (source.containsKey(this.value.toString())) assignmentStateChangeOptions.add(this)
        }
        with(Assignment.State.DONE) {
            if (source.containsKey(this.value.toString())) assignmentStateChangeOptions.add(this)
        }
        with(Assignment.State.FIXED) {
            if (source.containsKey(this.value.toString())) assignmentStateChangeOptions.add(this)
        }
        with(Assignment.State.ARCHIVED) {
            if (source.containsKey(this.value.toString())) assignmentStateChangeOptions.add(this)
        }
        assignmentStateChangeOptions.remove(assignment.state)
        if (assignment.state != Assignment.State.DONE)
            assignmentStateChangeOptions.remove(Assignment.State.ARCHIVED)
    }
    return assignmentStateChangeOptions
}

/**
 * Formats the text as v, then the version code, a dash and the version name. API 28 and later use
 * longVersionCode. If package info is null, both parts appear as the text null.
 */
fun Context.getAppVersion(): String {
    val pInfo = this.applicationContext?.packageManager?.getPackageInfo(packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        "v${pInfo?.longVersionCode}-${pInfo?.versionName}"
    }
    else {
        "v${pInfo?.versionCode}-${pInfo?.versionName}"
    }
}

/**
 * Reports 0.0 for a missing file; otherwise it is the length in bytes.
 */
val File.size: Double
    get() = if (!this.exists()) 0.0 else this.length().toDouble()

/**
 * Divides the byte size by 1024; for example, 2048 bytes gives 2.0.
 */
val File.sizeInKb: Double
    get() = this.size / 1024

/**
 * Returns true only when there is an active network that reports itself connected and the app-wide
 * isDeviceOnline flag is also true.
 */
fun Context.checkForInternetConnection(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected && FacilityApplication.isDeviceOnline
}
