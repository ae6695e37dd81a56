/*
 * Defines the callbacks for the questionnaire questions screen: showing a questionnaire with its
 * answers plus questionnaire and answer pairs, reporting an error, or showing an empty list.
 */
package si.peldero.network

import android.os.Bundle

import kotlin.Pair

import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.network.mvp.MvpView

interface QuestionnaireQuestionsContract {

    interface View : MvpView {
        fun showAnswersQuestionnaires(questionnaire: Questionnaires, exist: QuestionnairesAnswered,
                                      questionnaires: List<Pair<Questionnaires, QuestionnairesAnswered>>, savedInstanceState: Bundle?)
        fun showError(throwable: Throwable)
        fun showEmptyList()
    }

}
