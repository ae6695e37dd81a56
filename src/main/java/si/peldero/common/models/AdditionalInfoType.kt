/*
 * Maps each additional assignment info kind to the string resource shown as its title.
 */
package si.peldero.common.models

import androidx.annotation.StringRes
import si.peldero.common.R

enum class AdditionalInfoType(@StringRes val titleResId: Int) {
    Outsource(R.string.assignment_is_outsourced),
    ReportedByGuest(R.string.assignment_is_reported_by_guest)
}
