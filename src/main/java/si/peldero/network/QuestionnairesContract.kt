/*
 * Defines the callbacks for the questionnaire list: showing questionnaire entries with two flags,
 * or reporting an error.
 */
package si.peldero.network

import si.peldero.common.models.Questionnaires
import si.peldero.network.mvp.MvpView

interface QuestionnairesContract {

    interface View : MvpView {
        fun showData(questionnaires: List<Triple<Questionnaires, Boolean, Boolean>>)
        fun showError(throwable: Throwable)
    }

}
