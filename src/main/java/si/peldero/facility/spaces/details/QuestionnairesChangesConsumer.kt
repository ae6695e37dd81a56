/*
 * Folds a batch of questionnaire change events into the presenter's shared questionnaire map on
 * the presenter's observable dispatcher, then recomputes the count triple once for the whole
 * batch. The view is told only when the triple differs from the presenter's cached
 * questionnaireCount, and the cache is updated first so later batches compare against the new
 * value.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer
import si.peldero.common.models.Questionnaires
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

/**
 * Applies questionnaire changes to the presenter's map and refreshes the view's count when it changes.
 */
internal class QuestionnairesChangesConsumer(private val presenter: SpaceDetailsPresenter) :
    Consumer<List<ChangedObjectReference<Questionnaires>>> {
    override fun accept(listChanges: List<ChangedObjectReference<Questionnaires>>) {
        presenter.observableDispatcher.launchOn {
            for (change in listChanges) {
                when (change.changeType) {
                    ChangeType.ITEM_ADDED,
                    ChangeType.ITEM_UPDATED -> change.changedObject?.let {
                        presenter.allQuestionnaireMap[it.documentReferenceId] = it
                    }
                    // Removal keys on the change's documentReferenceId rather than the object's;
                    // every other change type is ignored.
                    ChangeType.ITEM_REMOVED -> presenter.allQuestionnaireMap.remove(change.documentReferenceId)
                    else -> {
                    }
                }
            }
            val countTriple = presenter.calculateQuestionnaireCount()
            if (presenter.questionnaireCount != countTriple) {
                presenter.questionnaireCount = countTriple
                withMainContext {
                    presenter.mvpView?.updateQuestionnaireCount(
                        countTriple.first.isNotEmpty(),
                        countTriple.second.toInt(),
                        countTriple.third.toInt()
                    )
                }
            }
        }
    }

}
