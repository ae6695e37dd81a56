/*
 * Drives the screen for adding or editing a lost-and-found entry. getLofoData loads an entry
 * through the Firestore relays, or restores one after the screen is recreated, or starts an empty
 * form, and shapes the result into LofoData for the view. sendNewLofo and updateLofo write the
 * entry and pass newly picked photos to UploadManager. hasChanges compares the form with
 * originLoFoModel, so for an existing entry it is only meaningful after getLofoData has set that
 * field. The companion picks the bottom buttons per entry type.
 */
package si.peldero.facility.lofo.add

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import com.google.firebase.Timestamp

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoBottomButtonType
import si.peldero.common.models.LofoInputType
import si.peldero.common.models.LofoState
import si.peldero.common.models.LofoType
import si.peldero.common.models.Settings
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.UploadManager

class AddLofoPresenter(
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    private val uploadManager: UploadManager,
    sharedPreferences: SharedPreferences
) : BasePresenter<AddLofoContractView>(facilityApi, sharedPreferences) {

    /**
     * The entry as loaded, set by both loading branches of getLofoData and read by hasChanges; it
     * stays null for a new entry or when no document id matches.
     */
    var originLoFoModel: LoFoModel? = null
    /**
     * Unflagged custom-space wrapper built from the loaded entry's custom_space text; it is set on
     * restore, and on edit only when no normal space could be resolved.
     */
    var originCustomSpace: SpaceWrapper.Custom? = null

    /**
     * The cases are checked in order: saved state wins even when a document id is given, then a
     * document id loads and builds full data, and otherwise an empty form with default inputs is
     * shown.
     */
    fun getLofoData(documentReferenceId: String?, unknownText: String, savedInstanceState: Bundle?) {
        // With only non-null constants this behaves like listOf; a new entry starts with rooms,
        // category, description and margin inputs.
        val defaultInputTypeList = listOfNotNull(
            LofoInputType.Rooms,
            LofoInputType.LofoCategory,
            LofoInputType.LofoDescription,
            LofoInputType.Margin
        )

        when {
            // On restore only the original model is looked up; the view fills its own fields back
            // from the bundle.
            savedInstanceState != null -> {
                val subscription =
                    firestoreService.lofoListBehaviourRelay.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .map {
                            // firstOrNull leaves originLoFoModel null instead of throwing when no
                            // entry has this id, for example when a new entry is being restored
                            // with a null id.
                            originLoFoModel = it.firstOrNull { lofoModel -> lofoModel.documentReferenceId == documentReferenceId }

                            originCustomSpace = originLoFoModel?.custom_space?.let { SpaceWrapper.Custom(it) }
                            // The mapped value is ignored; the map exists only for its side
                            // effects on the two origin fields before the subscriber runs.
                            return@map true
                        }
                        .subscribe(
                            {
                                // This runs on every emission of the list while the subscription
                                // lives, so the view can be asked to restore more than once.
                                mvpView?.restoreItems(originLoFoModel, savedInstanceState)
                            },
                            { error -> mvpView?.recordNonFatalException(error) }
                        )
                subscriptions.add(subscription)
            }

            documentReferenceId != null -> {
                // zip pairs the n-th emission of each of the three sources, so a result comes only
                // after all three have emitted, and the next one waits until each has emitted
                // again.
                val subscription =
                    Observable.zip(
                        firestoreService.lofoListBehaviourRelay,
                        firestoreService.lofoCategoriesListBehaviourRelay,
                        firestoreService.reservationsObservable,
                        { lofoList, categories, reservations ->
                            val lofoModel = lofoList.first { item -> item.documentReferenceId == documentReferenceId }
                            // The lookup above uses first, so a missing document id throws inside
                            // the zipper and ends up in the showError callback rather than in
                            // showData.
                            originLoFoModel = lofoModel

                            // Finds the reservation that lists a guest with the entry's guest id;
                            // it is null when the entry has no guest id or no reservation matches.
                            val reservation = lofoModel.guestId?.let {
                                val guestId = it.toLong()
                                return@let reservations.find { r -> r.guests.any { guest -> guest.id == guestId } }
                            }

                            val category = categories.find { lofoModel.lofoCategoryId == it.id }
                            // Takes the category title in the user's language, or an empty string
                            // when the category or its translation is missing.
                            val categoryTitle = category?.lang_title?.get(sharedPreferences.getLanguageId()) ?: ""
                            // The Triple carries the entry, the category title and the matching
                            // reservation, read below as first, second and third.
                            return@zip Triple(lofoModel, categoryTitle, reservation)
                        }
                    ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { model ->
                                val language = sharedPreferences.getLanguageId()

                                // A Guest item is built only when both the reservation and the
                                // guest inside it are found; otherwise the code falls through to
                                // the owner-data branch below.
                                val guest = model.first.guestId?.let {
                                    val guestId = it.toLong()
                                    return@let model.third?.guests?.find { guest -> guest.id == guestId }
                                }?.let { guest ->
                                    val reservation = model.third!!
                                    // The space name falls back to "/" when it is not in
                                    // Settings.spaces_lang. When UserSettings.canSeeGuestName is
                                    // false, the first name becomes unknownText and the last name
                                    // becomes empty.
                                    SelectGuestsFragment.SavedDataItem.Guest(
                                        guest.id,
                                        reservation.id,
                                        reservation.id_space,
                                        Settings.spaces_lang?.get(reservation.id_space.toString())?.get(language) ?: "/",
                                        when {
                                            UserSettings.canSeeGuestName().not() -> unknownText
                                            else -> guest.firstname
                                        },
                                        when {
                                            UserSettings.canSeeGuestName().not() -> ""
                                            else -> guest.lastname
                                        }
                                    )
                                } ?: when {
                                    // Typed owner data becomes a CustomGuest only when there is no
                                    // guest id and the first name is not blank. A guest id with no
                                    // matching reservation gives null, so the Guest input is then
                                    // hidden.
                                    model.first.guestId == null -> model.first.ownerFirstName.takeIf { !it.isNullOrBlank() }?.let {
                                        SelectGuestsFragment.SavedDataItem.CustomGuest(
                                            firstName = model.first.ownerFirstName,
                                            lastName = model.first.ownerLastName,
                                            address = model.first.ownerAddress,
                                            email = model.first.ownerEmail,
                                            phoneNumber = model.first.ownerPhoneNumber
                                        )
                                    }
                                    else -> null
                                }

                                // The when is used as a value, so it must cover every
                                // LofoInputType; adding an enum value makes this fail to compile
                                // until it is handled here.
                                val inputTypeList = LofoInputType.values().filter { inputType ->
                                    when (inputType) {
                                        LofoInputType.Rooms,
                                        LofoInputType.Margin -> true
                                        LofoInputType.Confirm -> false
                                        // Attachments show when the entry already has stored
                                        // files, or when the upload manager still holds requests
                                        // for its document.
                                        LofoInputType.Attachments -> when {
                                            model.first.userfiles.isEmpty() -> uploadManager
                                                .getFileRequestData(model.first.documentReference.id).isNotEmpty()
                                            else -> true
                                        }
                                        // A null model and an empty model string both hide the
                                        // Model input.
                                        LofoInputType.Model -> model.first.model?.isNotEmpty() ?: false
                                        LofoInputType.Storage -> model.first.storageSpaceId != null
                                        LofoInputType.LofoDate -> model.first.lofoTimestamp != null
                                        LofoInputType.LofoDescription,
                                        LofoInputType.LofoCategory -> true
                                        LofoInputType.Guest -> guest != null
                                    }
                                }

                                // A normal space is used only when spaceId is set and its name map
                                // exists. Otherwise the custom_space text is wrapped with flag
                                // true, and originCustomSpace gets an unflagged copy with the same
                                // title.
                                val space = model.first.spaceId?.let {
                                    val spaceId = it.toLong()
                                    Settings.spaces_lang?.get(spaceId.toString())?.let { names ->
                                        SpaceWrapper.Normal(spaceId, names[language] ?: "")
                                    }
                                } ?: model.first.custom_space?.let { customValue ->
                                    SpaceWrapper.Custom(customValue, true).also {
                                        originCustomSpace = SpaceWrapper.Custom(it.title)
                                    }
                                }

                                // Unlike the room, a storage space has no custom fallback; an id
                                // without a name map gives null.
                                val storageSpace = model.first.storageSpaceId?.let {
                                    val storageSpaceId = it.toLong()
                                    Settings.storage_spaces_lang?.get(storageSpaceId.toString())?.let { names ->
                                        SpaceWrapper.Normal(storageSpaceId, names[language] ?: "")
                                    }
                                }

                                // The category state pairs the numeric id with the title computed
                                // in the zipper.
                                val category = model.first.lofoCategoryId?.let { SelectedStateHandler.SavedState(it.toLong(), model.second) }

                                // listOfNotNull turns a missing space or storage space into an
                                // empty list rather than a list holding null.
                                val data = LofoData(
                                    model.first,
                                    guest,
                                    listOfNotNull(space),
                                    listOfNotNull(storageSpace),
                                    inputTypeList,
                                    category
                                )
                                mvpView?.showData(data)
                            },
                            { error -> mvpView?.showError(error) }
                        )

                subscriptions.add(subscription)
            }

            else -> mvpView?.showData(LofoData(null, null, null, null, defaultInputTypeList, null))
        }
    }

    /**
     * Builds the full model first and validates the category before anything is saved, logged or
     * uploaded.
     */
    fun sendNewLofo(
        customSpace: String?,
        selectedGuest: SelectGuestsFragment.SavedDataItem?,
        description: String?,
        propertyId: Long,
        categoryId: Long?,
        modifiedBy: Long,
        spaceId: Long?,
        storageSpaceId: Long?,
        createdBy: Long,
        lofoTimestamp: Timestamp,
        type: LofoType,
        itemModel: String?,
        newFiles: Set<Uri>
    ) {
        // now is used for created, while updated calls Timestamp.now() again, so the two values
        // may differ slightly.
        val now = Timestamp.now()
        // The id is the negated current time in milliseconds, so it is negative. Only a Guest
        // selection fills reservationId and guestId, while any selection, including a custom
        // guest, supplies the name and contact fields.
        val model = LoFoModel(
            id = -System.currentTimeMillis(),
            type = type.type,
            state = LofoState.SUBMITTED.state,
            facilityId = propertyId,
            spaceId = spaceId,
            storageSpaceId = storageSpaceId,
            custom_space = customSpace,
            updated = Timestamp.now(),
            updatedById = modifiedBy,
            created = now,
            reportedById = createdBy,
            model = itemModel,
            description = description,
            lofoCategoryId = categoryId,
            lofoTimestamp = lofoTimestamp,
            reservationId = (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.reservationId,
            guestId = (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.id,
            ownerFirstName = selectedGuest?.firstName,
            ownerLastName = selectedGuest?.lastName,
            ownerAddress = selectedGuest?.address,
            ownerEmail = selectedGuest?.email,
            ownerPhoneNumber = selectedGuest?.phoneNumber,
            userfiles = emptyList(),
            userFilesDeleted = emptyList(),
            sync_flag = 3
        )

        when {
            // A null category or -1 counts as not chosen, and only an entry error is shown.
            model.lofoCategoryId == null || model.lofoCategoryId == -1L -> mvpView?.showEntryError(R.string.lofo_select_category)
            else -> {
                mvpView?.logAnalyticsEvent(AnalyticsKeys.Action.CREATE, type)

                // Order: save first, then start the uploads, which read model.documentReference
                // after saveNewLofo has received this same model, then close the entry.
                firestoreService.saveNewLofo(model)
                uploadLofoPhotos(newFiles, model, true)
                // Completion is reported right after the uploads are queued; it does not wait for
                // them to finish.
                mvpView?.entryCompleted()
            }
        }
    }

    fun checkFileUris() {
        uploadManager.checkFileUris()
    }

    /**
     * The returned Disposable belongs to the caller, who must dispose it to stop the callbacks.
     */
    fun subscribeToChanges(fileUri: Uri, block: ((FileRequestData) -> Unit)): Disposable {
        return uploadManager.subscribeToChanges(fileUri, block)
    }

    fun getFileRequestData(documentRefId: String): List<FileRequestData> {
        return uploadManager.getFileRequestData(documentRefId)
    }

    fun removeRequestData(fileRequestData: FileRequestData) {
        uploadManager.removeRequestData(fileRequestData)
    }

    fun removeUploadedFiles(userFiles: List<UserFile>): List<UserFile> {
        return uploadManager.removeUploadedFiles(userFiles)
    }

    fun retryFileUpload(fileRequestData: FileRequestData) {
        // A manual retry is tagged USER_RETRY so it can be told apart from other attempts.
        uploadManager.upload(fileRequestData, FileRequestData.Attempt.Type.USER_RETRY)
    }

    /**
     * Edits the passed entry in place through LoFoModel.update. Unlike sendNewLofo, this function
     * has no category check.
     */
    fun updateLofo(
        lofo: LoFoModel,
        selectedGuest: SelectGuestsFragment.SavedDataItem?,
        customSpace: String?,
        description: String?,
        categoryId: Long?,
        spaceId: Long?,
        storageSpaceId: Long?,
        userId: Long,
        lofoTimestamp: Timestamp,
        type: LofoType,
        itemModel: String?,
        userFiles: Set<UserFile>,
        newFiles: Set<Uri>,
        documents: Set<UserFile> = emptySet(),
        customType: Boolean
    ) {
        // Computed before update runs, so it works from the entry's file state as it was when
        // passed in.
        val filesToDelete = lofo.getFilesToDelete(userFiles, documents)
        // As in sendNewLofo, a custom guest leaves reservationId and guestId null but still
        // supplies the name and contact fields.
        lofo.update(
            customSpace,
            (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.reservationId,
            (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.id,
            selectedGuest?.firstName,
            selectedGuest?.lastName,
            selectedGuest?.address,
            selectedGuest?.email,
            selectedGuest?.phoneNumber,
            description,
            categoryId,
            spaceId,
            storageSpaceId,
            Timestamp.now(),
            userId,
            lofoTimestamp,
            itemModel,
            userFiles.toList(),
            filesToDelete,
            customType
        )

        mvpView?.logAnalyticsEvent(AnalyticsKeys.Action.EDIT, type)

        // issnew keeps its default of false here, so the upload bind is marked as belonging to an
        // existing entry.
        uploadLofoPhotos(newFiles, lofo)
        mvpView?.entryCompleted()
    }

    /**
     * Creates one bind for the document, then one request per Uri, and uploads them as one list;
     * an empty set still creates the bind and calls upload with an empty list.
     */
    private fun uploadLofoPhotos(photosUri: Set<Uri>, model: LoFoModel, issnew: Boolean = false) {
        val documentRefId = model.documentReference.id
        val lostAndFoundBind = uploadManager.createLostAndFoundBind(documentRefId, model.id, issnew)
        photosUri.map { uploadManager.createRequestData(documentRefId, it, lostAndFoundBind) }.also { uploadManager.upload(it) }
    }

    fun hasChanges(
        categoryItemId: Long?,
        selectedSpace: Long?,
        selectedStorageSpace: Long?,
        customSpace: String?,
        selectedGuest: SelectGuestsFragment.SavedDataItem?,
        lofoTimeStamp: Timestamp?,
        description: String?,
        itemModel: String?,
        remoteFiles: Set<UserFile>?,
        photos: Set<Uri>?,
        isNew: Boolean
    ): Boolean {
        // A new entry always reports changes, so the original entry is never consulted for it.
        if (isNew) return true

        // Without an original entry, anything filled in counts as a change
        val origin = originLoFoModel ?: return categoryItemId != null
                || selectedSpace != null
                || selectedStorageSpace != null
                || customSpace != null
                || selectedGuest != null
                || lofoTimeStamp != null
                || description != null
                || itemModel != null
                || !remoteFiles.isNullOrEmpty()
                || !photos.isNullOrEmpty()

        // Null and empty text values are treated as equal
        return when {
            // Ids and the custom space are compared strictly, so a null custom space against an
            // empty string counts as a change.
            categoryItemId != origin.lofoCategoryId ||
                    selectedSpace != origin.spaceId ||
                    selectedStorageSpace != origin.storageSpaceId ||
                    customSpace != origin.custom_space
            -> true
            (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.reservationId != origin.reservationId -> true
            (selectedGuest as? SelectGuestsFragment.SavedDataItem.Guest)?.id != origin.guestId -> true

            // For the text fields, a difference counts only when the two values are not both null
            // or empty; for example, a null address against "" gives false.
            selectedGuest?.address != origin.ownerAddress -> !(selectedGuest?.address.isNullOrEmpty() && origin.ownerAddress.isNullOrEmpty())
            selectedGuest?.email != origin.ownerEmail -> !(selectedGuest?.email.isNullOrEmpty() && origin.ownerEmail.isNullOrEmpty())
            selectedGuest?.phoneNumber != origin.ownerPhoneNumber -> !(selectedGuest?.phoneNumber.isNullOrEmpty() && origin.ownerPhoneNumber.isNullOrEmpty())
            // Timestamps are compared strictly, so a null selection against a stored timestamp
            // counts as a change.
            lofoTimeStamp != origin.lofoTimestamp -> true
            description != origin.description -> !(description.isNullOrEmpty() && origin.description.isNullOrEmpty())
            itemModel != origin.model -> !(itemModel.isNullOrEmpty() && origin.model.isNullOrEmpty())
            // The remote files are compared as a set with the original files, and any newly picked
            // photo counts as a change.
            remoteFiles != origin.userfiles.toSet() || !photos.isNullOrEmpty() -> true
            else -> !origin.getFilesToDelete(remoteFiles, emptySet()).isNullOrEmpty()
        }
    }

    companion object {
        /**
         * Only LOST and FOUND get buttons, and any other type gets an empty list. The storage
         * button appears only when storage spaces are configured.
         */
        fun getVisibleBottomButtons(lofoType: LofoType): List<List<LofoBottomButtonType>> {
            val list = arrayListOf<LofoBottomButtonType>()
            when (lofoType) {
                LofoType.LOST, LofoType.FOUND -> list.addAll(
                    listOfNotNull(
                        LofoBottomButtonType.Rooms,
                        LofoBottomButtonType.LofoCategory,
                        LofoBottomButtonType.Photo,
                        LofoBottomButtonType.LofoGuest,
                        LofoBottomButtonType.LofoModel,
                        LofoBottomButtonType.LofoDescription,
                        LofoBottomButtonType.LofoStorage.takeIf { !Settings.storage_spaces_lang.isNullOrEmpty() },
                        LofoBottomButtonType.LofoDate
                    )
                )
                else -> Unit
            }
            // Splits the buttons into rows of up to four: eight buttons give two full rows, and
            // seven, without storage, give rows of four and three.
            return list.chunked(4)
        }
    }
}
