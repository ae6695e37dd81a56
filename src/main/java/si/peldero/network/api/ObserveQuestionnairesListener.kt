/*
 * Mirrors Firestore questionnaire snapshots into the service's questionnaire map keyed by document
 * reference id. Each snapshot runs in a coroutine on the questionnaire dispatcher, where its
 * latest changes are classified and applied as add, update or remove. Unlike the noticeboard
 * listener, a change entry is recorded for every classified change, including those in the first
 * snapshot. The full list and the batch are then published. On the first pass, answered
 * questionnaires are requested for the constructor's facility id.
 */
package si.peldero.network.api

import com.google.firebase.firestore.QuerySnapshot
import si.peldero.common.models.Questionnaires
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.withMainContext
import timber.log.Timber

internal class ObserveQuestionnairesListener(
    private val service: FacilityFirestoreService,
	private val facilityId: Long
) : (QuerySnapshot) -> Unit {

	override fun invoke(value: QuerySnapshot) {
		launchOn(service.questionnaireObservableDispatcher) {
			val start = System.currentTimeMillis()
			val currentSectorIds =
				service.questionnairesMap.keys.toList()
			val changedEvents =
				service.getLatestChanges(value).toMutableList()
			val instances = ArrayList<ChangedObjectReference<Questionnaires>>()

			// The mutable copy of known ids that toChangeType checks against; changes it maps to
			// null are skipped.
			val currentIds = currentSectorIds.toMutableList()
			changedEvents.forEach { change ->
				try {
					val changeType = service.toChangeType(change, currentIds, true)
					if (changeType != null) {
						val newData =
							when (changeType) {
								ChangeType.ITEM_ADDED   -> {
									val data = change.document.data
									val questionnaire = Questionnaires(data).apply {
										documentReference = change.document.reference
										documentReferenceId =
											change.document.reference.id
										// A Long built from the id string's Int hashCode.
										documentId =
											change.document.id.hashCode().toLong()
									}
									service.questionnairesMap[questionnaire.documentReferenceId] =
										questionnaire
									questionnaire
								}
								ChangeType.ITEM_UPDATED -> {
									val data = change.document.data
									// A cached questionnaire is re-parsed through parseData and
									// cast to Questionnaires; when none is cached, a new one is
									// built from the data.
									val questionnaire =
										(service.questionnairesMap[change.document.reference.id]
											?.parseData(data) as Questionnaires?
											?: Questionnaires(data)).apply {
												documentReference =
													change.document.reference
												documentReferenceId =
													change.document.reference.id
												documentId =
													change.document.id.hashCode().toLong()
											}
									service.questionnairesMap[questionnaire.documentReferenceId] =
										questionnaire
									questionnaire
								}
								ChangeType.ITEM_REMOVED -> {
									service.questionnairesMap.remove(
										change.document.reference.id
									)
								}
							}
						instances.add(
							ChangedObjectReference(
								newData?.documentReferenceId ?: change.document.reference.id,
								changeType, newData, change.document
							)
						)
					}
				} catch (e: Exception) {
					// A thrown error ends this snapshot's handling before the relays are updated.
					throw Throwable(
						"Parsing failed: Facility:${service.facilityId}, documentId: ${change.document.id}",
						e
					)
				}
			}
			service.questionnairesListBehaviourRelay.accept(
				service.questionnairesMap.values.toList()
			)
			service.questionnaireBatchChangesRelay.accept(instances)

			Timber.d(
				"firestoreService observeQuestionnaires - done " +
						"[size: ${service.questionnairesMap.size}; changes: ${instances.size};" +
						" duration: ${System.currentTimeMillis() - start} ms]"
			)
			// Runs once: the flag is set before getQuestionnairesAnswered is called on the main
			// context.
			if (!service.observingQuestionnaires) {
				service.observingQuestionnaires = true
				withMainContext { service.getQuestionnairesAnswered(facilityId) }
			}
		}
	}
}
