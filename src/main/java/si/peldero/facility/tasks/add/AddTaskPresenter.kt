/*
 * Drives the add/edit task screen: it loads the starting screen data from Firestore streams,
 * validates and saves assignments, queues attachment uploads and detects unsaved edits.
 * getExistingTaskData fills the shared state (assignment, initialSpaceId, documents), and
 * onConfirm and hasChanges read it later. While assignment is null, onConfirm creates one or more
 * new documents; otherwise it updates that assignment in place. onConfirm works on a background
 * coroutine and reports back through showEntryError or completeEntry on the main context. The
 * upload-manager methods near the end pass straight through to UploadManager.
 */
package si.peldero.facility.tasks.add

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import com.google.firebase.Timestamp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentAllocationType
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.BottomButtonType
import si.peldero.common.models.InputType
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.withMainContext
import si.peldero.facility.R
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.util.getFullName
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

/**
 * Presenter bound to AddTaskActivity. It holds the loaded assignment between calls, so its results
 * depend on which load path ran before.
 */
class AddTaskPresenter(private val firestoreService: FacilityFirestoreService,
                       private val api: FacilityApi,
                       private val uploadManager: UploadManager,
                       sharedPreferences: SharedPreferences
) : BasePresenter<AddTaskActivity>(api, sharedPreferences) {

	companion object {
		/**
		 * Builds the bottom button set for a type and splits it into rows of four. listOfNotNull
		 * drops every button whose takeIf condition fails. FlawCleaning gives 4 buttons, so one
		 * row. Repair with every optional button allowed gives 4 + 8 = 12, so three full rows.
		 * Every other type gives 4 + 5 = 9, so rows of 4, 4 and 1.
		 */
		fun getVisibleBottomButtons(type: AssignmentType, typeHidden: Boolean, forceUsers: Boolean): List<List<BottomButtonType>> {
			val list = mutableListOf<BottomButtonType>()
			when (type) {
				AssignmentType.FlawCleaning -> list.run {
					addAll(listOfNotNull(
						BottomButtonType.Code,
						BottomButtonType.Message,
						BottomButtonType.Attachment,
						BottomButtonType.Priority
					))
				}
				AssignmentType.Repair -> list.run {
					addAll(listOfNotNull(
						BottomButtonType.Code,
						BottomButtonType.Rooms,
						BottomButtonType.Attachment,
						BottomButtonType.Message
					))
					addAll(listOfNotNull(
						(BottomButtonType.Users).takeIf {
							// forceUsers shows Users regardless of settings; otherwise the repairs
							// setting and the reassign permission must both allow it.
							forceUsers || (UserSettings.isBtnUsersVisibleForRepairs() && UserAssignmentSettings.canReassign(type))
						},
						(BottomButtonType.ReportedByGuest),
						(BottomButtonType.DueDate),
						(BottomButtonType.OutsourceNeeded).takeIf { UserAssignmentSettings.canSelectOutsource(type) },
						(BottomButtonType.FutureDate),
						(BottomButtonType.Type).takeIf { !typeHidden },
						(BottomButtonType.Priority)
					)) }
				else -> {
					list.run {
						addAll(listOfNotNull(
							BottomButtonType.Code,
							BottomButtonType.Rooms,
							BottomButtonType.Attachment,
							BottomButtonType.Message
						))
						addAll(listOfNotNull(
							BottomButtonType.Users,
							BottomButtonType.ReportedByGuest,
							BottomButtonType.DueDate,
							BottomButtonType.FutureDate,
							BottomButtonType.Priority
						))
					}
				}
			}
			// chunked keeps the remainder, so the last row may hold fewer than four buttons.
			return list.chunked(4)
		}
	}

	/**
	 * The assignment being edited, set by the load streams in getExistingTaskData; null means
	 * create mode in onConfirm and hasChanges.
	 */
	internal var assignment: Assignment? = null
	/**
	 * Space id passed in for prefill; hasChanges treats it as the baseline for a new assignment.
	 */
	private var initialSpaceId: Long? = null
	/**
	 * DOCUMENT-type files of the loaded assignment, refilled by saveDocuments. On update they are
	 * merged into the saved file list.
	 */
	internal val documents = mutableSetOf<UserFile>()

	/**
	 * Builds one Assignment and passes it to firestoreService. It returns the document reference
	 * id, which onConfirm collects so uploads can be bound to every created document. A Normal
	 * space fills id_space, a Custom one fills custom_space, and null leaves both null.
	 */
	internal fun saveNewAssignment(type: AssignmentType,
	                      priority: AssignmentPriority,
	                      codeId: Long?,
	                      userId: Long,
	                      space: SpaceWrapper?,
	                      assigneeIds: List<Long>,
	                      dateDue: Timestamp?,
	                      dateFuture: Timestamp?,
	                      repeating: Assignment.Repeating?,
	                      message: String?,
	                      tags: List<String>,
	): String {

		// user_ids lists the creator first, then the assignees. For example, userId 5 with
		// assignees [7, 9] gives [5, 7, 9]. Being a list, it keeps a duplicate if the creator is
		// also an assignee.
		val list = mutableListOf<Long>(userId)
		list.addAll(assigneeIds)

		val assignment = Assignment(
			type_id = type.value,
			priority = priority.value,
			show_in_future = dateFuture,
			id_assignment_code = codeId,
			due = dateDue,
			id_created = userId,
			message = message,
			id_space = (space as? SpaceWrapper.Normal)?.id,
			custom_space = (space as? SpaceWrapper.Custom)?.name,
			assignees = assigneeIds,
			repeatingData = repeating?.toJSON(),
			tags = tags,
			user_ids = list,
			created = Timestamp.now()
		)

		firestoreService.saveNewAssignment(assignment)

		return assignment.documentReference.id
	}

	/**
	 * Binds the files to an existing document by both its Firestore id and its numeric id, with
	 * newDocument = false.
	 */
	internal fun uploadUpdatedAssignmentPhotos(files: Set<Uri>, document: Assignment) {
		val docId = document.documentReference.id
		val subId = document.id
		val bind = uploadManager.createAssignmentBind(docId, subId, newDocument = false)
		// Each file becomes one upload request; an empty set sends an empty list.
		val fileList = files.map { file -> uploadManager.createRequestData(docId, file, bind) }
		uploadManager.upload(fileList)
	}

	/**
	 * Each file gets one request built from the whole list of new document ids, so the same files
	 * go with every assignment created in one confirm.
	 */
	internal fun uploadNewAssignmentPhotos(files: Set<Uri>, newDocumentIds: List<String>) {
		val binds = uploadManager.createAssignmentsBind(newDocumentIds, emptyList(), true)
		val fileList = files.map { file -> uploadManager.createRequestData(newDocumentIds, file, binds) }
		uploadManager.upload(fileList)
	}

	/**
	 * Validates the form, merges the tag toggles, then either fans out new documents or updates
	 * the loaded one, queues uploads and closes the entry.
	 */
	fun onConfirm(
		type: AssignmentType,
		priority: AssignmentPriority,
		codeId: Long?,
		spaceWrappers: List<SpaceWrapper>,
		assigneeIds: List<Long>,
		dateDue: Timestamp?,
		dateFuture: Timestamp?,
		repeating: Assignment.Repeating?,
		message: String,
		isGroup: Boolean,
		isOutsourced: Boolean,
		isReportedByGuest: Boolean,
		userFiles: Set<UserFile>,
		newFiles: Set<Uri>,
		localFileChange: Boolean,
	) {
		// Runs off the main thread; view callbacks that change UI are wrapped in withMainContext.
		launchOnIO {

			// Perform validation
			val errorMessageRes = when {
				UserAssignmentSettings.isAssignmentMessageMandatory(type) && message.isBlank() ->
					R.string.assignment_editor_error_empty_message
				UserAssignmentSettings.isAssignmentCodeMandatory(type) && codeId == null ->
					R.string.assignment_editor_error_empty_assignment_code
				spaceWrappers.isEmpty() && assigneeIds.isEmpty() ->
					R.string.assignment_editor_error_empty_space_or_assignee
				else -> null
			}
			// Stops before anything is saved or uploaded.
			if (errorMessageRes != null) {
				withMainContext {
					mvpView?.showEntryError(errorMessageRes)
				}
				return@launchOnIO
			}

			// Get data
			val userId = getUserId(sharedPreferences)
			// A local copy lets the null check smart-cast, and later changes to the property
			// cannot affect this run.
			val assignment = assignment
			// Starts from the existing tags so unrelated tags survive an edit; a new assignment
			// starts empty.
			val tags = assignment?.tags?.toMutableList() ?: mutableListOf()
			// Removes every copy of the tag when it is unticked and adds it once when ticked and
			// absent. Tags outside these two toggles are left as they are.
			if (tags.contains(AssignmentTag.OutSource.value)) {
				if (!isOutsourced)
					tags.removeAll { it == AssignmentTag.OutSource.value }
			} else if (isOutsourced) {
				tags.add(AssignmentTag.OutSource.value)
			}
			if (tags.contains(AssignmentTag.ReportedByGuest.value)) {
				if (!isReportedByGuest)
					tags.removeAll { it == AssignmentTag.ReportedByGuest.value }
			} else if (isReportedByGuest) {
				tags.add(AssignmentTag.ReportedByGuest.value)
			}

			// Save
			val newDocumentIds = mutableListOf<String>()
			// Create mode.
			if (assignment == null) {
				// Create new

				mvpView?.logAnalyticsEvent(AnalyticsKeys.Action.CREATE, type)

				// For non-group work with assignees, one document is made per space per assignee,
				// each with a single assignee. For example, 2 spaces and 3 assignees give 6
				// documents. Otherwise one document per space carries the whole assignee list, so
				// a group gives 2.
				if (spaceWrappers.isNotEmpty()) {
					spaceWrappers.forEach { spaceWrapper ->
						if (!isGroup && assigneeIds.isNotEmpty()) {
							assigneeIds.forEach { assigneeId ->
								newDocumentIds.add(saveNewAssignment(type, priority, codeId, userId, spaceWrapper, listOf(assigneeId), dateDue, dateFuture, repeating, message, tags))
							}
						} else {
							newDocumentIds.add(saveNewAssignment(type, priority, codeId, userId, spaceWrapper, assigneeIds, dateDue, dateFuture, repeating, message, tags))
						}
					}
				} else {
					// Validation forbids having neither spaces nor assignees, so without spaces
					// the assignee list here is non-empty. The single-document branch below is
					// then reached only for groups.
					if (!isGroup && assigneeIds.isNotEmpty()) {
						assigneeIds.forEach { assigneeId ->
							newDocumentIds.add(saveNewAssignment(type, priority, codeId, userId, null, listOf(assigneeId), dateDue, dateFuture, repeating, message, tags))
						}
					} else {
						newDocumentIds.add(saveNewAssignment(type, priority, codeId, userId, null, assigneeIds, dateDue, dateFuture, repeating, message, tags))
					}
				}

				// Runs after the loop so every created id is in the list.
				uploadNewAssignmentPhotos(newFiles, newDocumentIds)
			} else {
				// Update existing
				val space = spaceWrappers.firstOrNull()
				val spaceId = (space as? SpaceWrapper.Normal)?.id
				val customSpace = (space as? SpaceWrapper.Custom)?.name

				// Worked out before update, while the assignment still holds its old file list.
				val deletedFiles = assignment.getFilesToDelete(userFiles, documents)

				mvpView?.logAnalyticsEvent(AnalyticsKeys.Action.EDIT, type)

				assignment.update(
					id_space = spaceId,
					custom_space = customSpace,
					priority = priority,
					id_assignment_code = codeId,
					updated = Timestamp.now(),
					id_updated = userId,
					due = dateDue,
					showInFuture = dateFuture,
					repeatingData = repeating,
					assignees = assigneeIds,
					message = message,
					tags = tags,
					userFiles = (userFiles + documents).toList(),
					deletedFiles = deletedFiles,
					userFileChange = localFileChange
				)

				uploadUpdatedAssignmentPhotos(newFiles, assignment)
			}

			// Runs for both branches once saving and upload queuing have been handed off.
			withMainContext {
				mvpView?.completeEntry()
			}
		}
	}

	/**
	 * Clears first, so a reload never keeps files from an earlier assignment; a null assignment
	 * leaves the set empty.
	 */
	private fun saveDocuments() {
		documents.clear()
		documents.addAll(assignment?.userFiles?.filter { it.type == UserFile.Type.DOCUMENT.type } ?: emptyList())
	}

	/**
	 * Picks one of three load paths. With a saved state it restores from the bundle. With no ids
	 * it prefills a new task, from spaceId when given. Otherwise it zips four Firestore streams to
	 * rebuild an existing task. Each result reaches the view on the main thread, and errors go to
	 * recordNonFatalException.
	 */
	fun getExistingTaskData(context: Context, documentReferenceId: String?, assignmentId: Long?, spaceId: Long?, assignmentType: AssignmentType?, sharedPreferences: SharedPreferences, savedInstanceState: Bundle?) {
		// Default input rows for a blank task. AssignmentType is dropped for FlawCleaning, and
		// Message appears only when the settings make it mandatory.
		val initialTypes = listOfNotNull(
			InputType.Rooms,
			InputType.Code,
			InputType.AssignmentType.takeIf { assignmentType != AssignmentType.FlawCleaning },
			InputType.Message.takeIf { UserAssignmentSettings.isAssignmentMessageMandatory(assignmentType) },
			InputType.Margin
		)
		initialSpaceId = spaceId
		val languageId = sharedPreferences.getLanguageId()
		if (savedInstanceState != null) {
			// Restore savedInstanceState
			subscriptions.add(firestoreService.assignmentsObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map {
					// Matches on either the reference id or the numeric id; a null assignmentId
					// disables the second test.
					assignment = it.firstOrNull { assignment ->
						assignment.documentReferenceId == documentReferenceId || (assignmentId != null && assignment.id == assignmentId)
					}
					saveDocuments()

					return@map true
				}.subscribe({
					mvpView?.restoreItems(assignment, savedInstanceState)
				}, { throwable ->
					mvpView?.recordNonFatalException(throwable)
				}))
		} else if (documentReferenceId == null && assignmentId == null) {
			// Only spaces whose id matches are kept, so an unknown id yields an empty space list.
			if (spaceId != null)
				// New assignment - prefill space from selected space
				subscriptions.add(firestoreService.spacesListBehaviourRelay
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.map { list ->
						return@map AssignmentData(
							assignment = assignment,
							spaceWrappers = list.filter { it.id == spaceId }.map { space -> SpaceWrapper.Normal(space.id, space.getTitle(languageId)) },
							userNamesIds = null,
							codeItem = null,
							items = initialTypes
						)
					}
					.subscribe({ data ->
						data.assignment?.let { assignment ->
							val uploads = uploadManager.getFileRequestData(assignment.documentReference.id)
							// The Attachments row is removed only when the assignment has no image
							// or video and nothing is pending in the upload queue.
							if (assignment.userFiles.none { file -> file.type == UserFile.Type.IMAGE.type || file.type == UserFile.Type.VIDEO.type }
								&& uploads.isEmpty()
							) {
								val list = data.items.toMutableList()
								list.remove(InputType.Attachments)
								data.items = list
							}
						}
						mvpView?.showInitialItems(data)
					}, { throwable ->
						mvpView?.recordNonFatalException(throwable)
					}))
			else
				mvpView?.showInitialItems(AssignmentData(null, null, null, null, initialTypes))
		} else {
			// zip emits only after all four streams have emitted, pairing their emissions in
			// order.
			subscriptions.add(Observable.zip(
				firestoreService.assignmentsObservable,
				firestoreService.assignmentCategoriesCodes,
				firestoreService.spacesListBehaviourRelay,
				firestoreService.usersObservable,
				{ assignments, codes, spaceList, usersList ->
					val assignment = assignments.firstOrNull { it.documentReferenceId == documentReferenceId || (assignmentId != null && it.id == assignmentId) }
					// The qualifier is needed because the local val shadows the property.
					this@AddTaskPresenter.assignment = assignment
					saveDocuments()

					// If no assignment matches, the screen falls back to the blank-task rows.
					return@zip assignment?.let {
						val assignees = usersList.filter { user -> it.assignees.contains(user.id) }
						val assigneeNames = assignees.map { user -> SelectedStateHandler.SavedState(user.id, user.getFullName(context)) }
						val selectedSpaces = spaceList
							.filter { space -> it.id_space == space.id }
							.map { space -> SpaceWrapper.Normal(space.id, space.getTitle(languageId)) }
							.toMutableList<SpaceWrapper>()

						// A custom space is added after any matched normal space.
						it.custom_space?.let { custom ->
							selectedSpaces += SpaceWrapper.Custom(custom)
						}
						// A code without an id gives no preselected code.
						val selectedCode = codes.firstOrNull { code -> code.id == it.id_assignment_code }?.let { code ->
							code.id?.let { codeId -> SelectedStateHandler.SavedState(codeId.toLong(), code.getTitle(languageId).orEmpty()) }
						}

						AssignmentData(
							assignment = it,
							spaceWrappers = selectedSpaces,
							userNamesIds = assigneeNames,
							codeItem = selectedCode,
							items = InputType.values().filter { type -> when (type) {
								InputType.Code -> true
								InputType.Margin -> true
								InputType.Rooms -> selectedSpaces.isNotEmpty()
								InputType.Users -> assigneeNames.isNotEmpty()
								InputType.Dates -> it.due != null || it.show_in_future != null
								InputType.Message -> it.message.isNullOrBlank().not()
								InputType.AdditionalInfo -> it.tags.contains(AssignmentTag.OutSource.value) || it.tags.contains(AssignmentTag.ReportedByGuest.value)
								InputType.AssignmentType -> assignmentType != AssignmentType.FlawCleaning
								InputType.Attachments -> true
								InputType.Confirm -> false
							} }
						)
					} ?: AssignmentData(
						assignment = null,
						spaceWrappers = null,
						userNamesIds = null,
						codeItem = null,
						items = initialTypes
					)
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ data ->
					data.assignment?.let {
						// The same attachment pruning as the prefill path: the row goes only when
						// there is no image, no video and no pending upload.
						val uploads = uploadManager.getFileRequestData(it.documentReference.id)
						if (it.userFiles.none { file -> file.type == UserFile.Type.IMAGE.type || file.type == UserFile.Type.VIDEO.type }
							&& uploads.isEmpty()
						) {
							val list = data.items.toMutableList()
							list.remove(InputType.Attachments)
							data.items = list
						}
					}
					mvpView?.showInitialItems(data)
				}, { throwable ->
					mvpView?.recordNonFatalException(throwable)
				}))
		}
	}

	/**
	 * Load result handed to the view. items is mutable so subscribers can drop Attachments after
	 * it is built.
	 */
	class AssignmentData(
		val assignment: Assignment?,
		val spaceWrappers: List<SpaceWrapper>?,
		val userNamesIds: List<SelectedStateHandler.SavedState>?,
		val codeItem: SelectedStateHandler.SavedState?,
		items: List<InputType>
	) {
		var items: List<InputType> = items
	}

	// Upload manager functions

	fun checkFileUris() = uploadManager.checkFileUris()
	/**
	 * Returns the subscription so the caller can dispose of it.
	 */
	fun subscribeToChanges(fileUri: Uri, block: (FileRequestData) -> Unit): Disposable = uploadManager.subscribeToChanges(fileUri, block)
	fun getFileRequestData(documentRefId: String): List<FileRequestData> = uploadManager.getFileRequestData(documentRefId)
	fun removeRequestData(fileRequestData: FileRequestData) = uploadManager.removeRequestData(fileRequestData)
	fun removeUploadedFiles(userFiles: List<UserFile>): List<UserFile> = uploadManager.removeUploadedFiles(userFiles)
	/**
	 * Re-queues a single request, marked as a retry the user started.
	 */
	fun retryFileUpload(fileRequestData: FileRequestData) = uploadManager.upload(fileRequestData, FileRequestData.Attempt.Type.USER_RETRY)

	/**
	 * Reports whether the form differs from its baseline. For a new task the baseline is
	 * initialSpaceId plus the defaults; for an existing task it is the loaded assignment.
	 * forceChange short-circuits to true.
	 */
	fun hasChanges(assignmentType: AssignmentType,
	               spaces: List<Long>,
	               customSpaces: List<String>,
	               codeId: Long?,
	               priority: AssignmentPriority,
	               assigneeIds: List<Long>?,
	               dateDue: Timestamp?,
	               dateFuture: Timestamp?,
	               repeating: Assignment.Repeating?,
	               message: String?,
	               allocationType: AssignmentAllocationType,
	               isOutsourced: Boolean,
	               isReportedByGuest: Boolean,
	               userFiles: Set<UserFile>?,
	               newFiles: Set<Uri>?,
	               forceChange: Boolean
	): Boolean {
		if (forceChange)
			return true

		val defaultPriority = getDefaultPriority(assignmentType)
		val defaultAllocation = getDefaultAllocationType(assignmentType)
		val assignment = assignment
		val assignmentSpaceId = assignment?.id_space
		val assignmentCustomSpace = assignment?.custom_space
		val addTaskSpaceId = initialSpaceId

		if (assignment == null) {
			// New assignment: compare with the prefilled space and the default values
			if (addTaskSpaceId == null && spaces.isNotEmpty())
				return true
			// For example, with initialSpaceId 12, spaces [12] count as unchanged, but [12, 15] or
			// an empty list count as a change.
			if (addTaskSpaceId != null && (spaces.isEmpty() || spaces.any { it != addTaskSpaceId }))
				return true
			return !(customSpaces.isEmpty()
				&& codeId == null
				&& priority == defaultPriority
				&& assigneeIds.isNullOrEmpty()
				&& dateDue == null
				&& dateFuture == null
				&& repeating == null
				&& message == null
				&& allocationType == defaultAllocation
				&& !isOutsourced
				&& !isReportedByGuest
				&& userFiles.isNullOrEmpty()
				&& newFiles.isNullOrEmpty()
				&& documents.isEmpty())
		}

		// Any selected id that differs from the stored space id counts as a change, as does adding
		// or removing a space.
		if (assignmentSpaceId == null && spaces.isNotEmpty())
			return true
		if (assignmentSpaceId != null && (spaces.isEmpty() || spaces.any { it != assignmentSpaceId }))
			return true
		if (assignmentCustomSpace == null && customSpaces.isNotEmpty())
			return true
		if (assignmentCustomSpace != null && (customSpaces.isEmpty() || customSpaces.any { it != assignmentCustomSpace }))
			return true
		// Repeating is compared through its JSON form, and a blank stored JSON is treated as none.
		if (codeId != assignment.id_assignment_code
			|| priority.value != assignment.priority
			|| (assigneeIds ?: listOf()) != assignment.assignees
			|| dateDue != assignment.due
			|| dateFuture != assignment.show_in_future
			|| repeating?.toJSON() != assignment.repeatingJson?.takeIf { it.isNotBlank() })
			return true
		// Messages that differ only by being null or empty count as no change
		if (message != assignment.message)
			return !(message.isNullOrEmpty() && assignment.message.isNullOrEmpty())
		// The remaining checks cover allocation against the type's default, the two tag toggles,
		// the file set, pending new files, loaded documents and files marked for deletion.
		return allocationType != defaultAllocation
			|| isOutsourced != assignment.tags.contains(AssignmentTag.OutSource.value)
			|| isReportedByGuest != assignment.tags.contains(AssignmentTag.ReportedByGuest.value)
			|| userFiles != assignment.userFiles.toSet()
			|| newFiles.isNullOrEmpty().not()
			|| documents.isNotEmpty()
			|| assignment.getFilesToDelete(userFiles, documents).isNullOrEmpty().not()
	}

	/**
	 * FlawCleaning is always High. Other types use the user's setting parsed as an Int; a missing
	 * setting or an unknown value falls back to Medium.
	 */
	fun getDefaultPriority(type: AssignmentType): AssignmentPriority = when (type) {
		AssignmentType.FlawCleaning -> AssignmentPriority.High
		else -> UserSettings.getDefaultAssignmentPriority()?.toInt()
			?.let { defaultPriorityId -> AssignmentPriority.findFromValue(defaultPriorityId) } ?: AssignmentPriority.Medium
	}

	/**
	 * FlawCleaning is always Individual; every other type takes the user setting.
	 */
	fun getDefaultAllocationType(type: AssignmentType): AssignmentAllocationType = when (type) {
		AssignmentType.FlawCleaning -> AssignmentAllocationType.Individual
		else -> UserSettings.getDefaultAllocationType()
	}
}
