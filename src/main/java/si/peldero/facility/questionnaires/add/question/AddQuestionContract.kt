/*
 * Declares the view callback the add-question presenter uses after loading.
 */
package si.peldero.facility.questionnaires.add.question

import si.peldero.network.mvp.MvpView

interface AddQuestionContract {
    interface View : MvpView {
        fun showInitialItems()
    }
}
