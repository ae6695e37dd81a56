/*
 * Returns a new QuestionnaireOverviewFragment on each call, with no arguments attached.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment
import si.peldero.facility.questionnaires.QuestionnaireOverviewFragment

val QuestionnaireOverviewFactory: () -> Fragment = {
    QuestionnaireOverviewFragment()
}
