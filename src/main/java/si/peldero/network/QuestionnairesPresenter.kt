/*
 * Watches the Firestore questionnaire list relay and, for each emitted list, builds an index of
 * every questionnaire with its direct children on an IO coroutine. It then keeps the entries whose
 * parentId matches the requested one, attaches two content flags to each, and passes the triples
 * to the view on the main context.
 */
package si.peldero.network

import android.content.SharedPreferences

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class QuestionnairesPresenter(
	facilityApi: FacilityApi,
	private val firestoreService: FacilityFirestoreService,
	sharedPreferences: SharedPreferences
) : BasePresenter<QuestionnairesContract.View>(facilityApi, sharedPreferences) {
	
	fun getQuestionnaires(parentId: Long?) {
		subscriptions.add(
			firestoreService.questionnairesListBehaviourRelay
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ originalQuestionnaires ->
					
					launchOnIO {
						// Each questionnaire keyed by id, paired with its direct children
						val questionnairesWithChildren = originalQuestionnaires.map { parent ->
							parent.id to Pair(
								parent,
								originalQuestionnaires.filter { it.parentId != null && it.parentId == parent.id })
						}.toMap()
						
						
						val result = questionnairesWithChildren
							.filter {
								// A null parentId matches only root questionnaires, because Kotlin
								// equality treats null == null as true.
								it.value.first.parentId == parentId
							}
							.map {
								val parent = it.value.first
								val children = it.value.second
								
								val noContent = (parent.questions.isEmpty() && parent.metas.isEmpty())

								// True if any child has children of its own
								val hasChildContent = children.any { child ->
									questionnairesWithChildren[child.id]?.second?.isNotEmpty() == true
								}
								// True if any child has its own children, or if a content-less
								// parent with zero groupChildren and no referenceView has
								// children.
								val childNoContent =
									(hasChildContent || (parent.groupChildren == 0 && parent.referenceView == null && noContent && children.isNotEmpty()))

								// True only for a leaf that has no questions and no metas.
								val hasNoContent = children.isEmpty() && noContent
								
								Triple(
									parent,
									childNoContent,
									hasNoContent
								)
							}
						
						
						// The view is read only after switching to the main context, and the call
						// is skipped if the view has been detached.
						withMainContext {
							mvpView?.showData(result)
						}
					}
					
					
				}, { error -> mvpView?.showError(error) })
		)
	}
	
}
