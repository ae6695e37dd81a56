/*
 * Applies each batch of answered-questionnaire changes to the presenter's map keyed by document
 * reference id, on the presenter's observable dispatcher, keeping added or updated answers only
 * when they reference this space. After the whole batch, it recomputes the count once and sends it
 * to the view only if it changed.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer

import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

internal class QuestionnairesAnsweredChangesConsumer(private val presenter: SpaceDetailsPresenter) : Consumer<List<ChangedObjectReference<QuestionnairesAnswered>>> {
    override fun accept(listChanges: List<ChangedObjectReference<QuestionnairesAnswered>>) {
        presenter.observableDispatcher.launchOn {
            for (item in listChanges) {

                when (item.changeType) {
                    ChangeType.ITEM_UPDATED,
                    ChangeType.ITEM_ADDED -> {
                        val changedObject = item.changedObject
                        if (changedObject == null) {
                            continue
                        } else if (changedObject.referenceId != presenter.spaceId) {
                            continue
                        } else {
                            // Put overwrites any earlier answer with the same key, so an addition
                            // and an update are handled alike.
                            presenter.allQuestionnaireAnsweredMap.put(changedObject.documentReferenceId, changedObject)
                        }
                    }

                    ChangeType.ITEM_REMOVED -> {
                        // Removals use the reference's own id, need no changed object and are not
                        // checked against the space.
                        presenter.allQuestionnaireAnsweredMap.remove(item.documentReferenceId)
                    }
                }
            }
            val questionnaireCount: Triple<List<Long>, Int, Int> = presenter.calculateQuestionnaireCount()
            // The view receives whether the first list is non-empty plus both counts, and nothing
            // is sent while mvpView is null.
            if (presenter.questionnaireCount != questionnaireCount) {
                presenter.questionnaireCount = questionnaireCount
                withMainContext {
                    presenter.mvpView?.apply {
                        updateQuestionnaireCount(
                                questionnaireCount.first.isNotEmpty(),
                                questionnaireCount.second,
                                questionnaireCount.third
                        )
                    }
                }
            }
        }
    }

}
