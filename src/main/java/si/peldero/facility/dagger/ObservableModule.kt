/*
 * Supplies Dagger with factory methods that build each screen presenter from shared collaborators.
 * Most presenters get a FacilityApi, a FacilityFirestoreService and SharedPreferences, and some
 * also get an UploadManager, the FacilityApplication or an AssignmentTransformer. Dagger picks a
 * method by its return type, which Kotlin infers here from the constructor call in each expression
 * body, so method names play no part in lookup. No method carries a scope annotation, so every
 * injection of a presenter calls its method again and yields a new object. The component using
 * this module must be able to supply FacilityApi, SharedPreferences, UploadManager,
 * FacilityApplication and AssignmentTransformer, since no method here returns them.
 */
package si.peldero.facility.dagger

import android.content.SharedPreferences

import dagger.Module
import dagger.Provides
import si.peldero.facility.FacilityApplication
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsPresenter
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesPresenter
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersPresenter
import si.peldero.facility.consumption.addedit.AddEditSpaceConsumptionPresenter
import si.peldero.facility.consumption.details.SpaceConsumptionPresenter
import si.peldero.facility.guests.GuestsPresenter
import si.peldero.facility.guests.details.GuestGeneralInfoPresenter
import si.peldero.facility.guests.details.GuestSpacesPresenter
import si.peldero.facility.lofo.add.AddLofoPresenter
import si.peldero.facility.lofo.add.categories.LofoCategoriesPresenter
import si.peldero.facility.lofo.details.LoFoDetailsPresenter
import si.peldero.facility.lofo.list.LofoListPresenter
import si.peldero.facility.main.MainActivityPresenter
import si.peldero.facility.noticeboard.NoticeboardListPresenter
import si.peldero.facility.noticeboard.add.NoticeAddPresenter
import si.peldero.facility.noticeboard.seen.NoticeSeenDialogPresenter
import si.peldero.facility.notification.ui.NotificationPresenter
import si.peldero.facility.notificationhub.NotificationHubLogsPresenter
import si.peldero.facility.notificationhub.NotificationHubPresenter
import si.peldero.facility.overviewconsumption.ConsumptionsOverviewPresenter
import si.peldero.facility.questionnaires.add.question.AddQuestionPresenter
import si.peldero.facility.questionnaires.audit.QuestionnairesAuditPresenter
import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsPresenter
import si.peldero.facility.questionnaires.reference.space.QuestionnairesSpacePresenter
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnairesReferencePresenter
import si.peldero.facility.spaces.SpacesPresenter
import si.peldero.facility.spaces.details.SpaceDetailsPresenter
import si.peldero.facility.tasks.AssignmentTransformer
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.facility.tasks.add.AddTaskPresenter
import si.peldero.facility.tasks.add.code.AssignmentCodesPresenter
import si.peldero.facility.workallocation.SpacesWorkAllocationPresenter
import si.peldero.facility.workallocation.addmaid.AddMaidPresenter
import si.peldero.network.AssignmentDetailsPresenter
import si.peldero.network.AssignmentMaterialConsumptionActivityPresenter
import si.peldero.network.QuestionnairesPresenter
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.upload.UploadManager

/**
 * The class holds no fields, so the methods share no state of their own; everything a presenter
 * receives arrives as a Dagger-supplied argument.
 */
@Module
class ObservableModule {

    /**
     * Unscoped, so Dagger calls this once for each presenter that needs a
     * FacilityFirestoreService, and each presenter gets its own instance rather than a shared one.
     * It is the only method in this module returning that type, so every firestoreService
     * parameter below resolves here.
     */
    @Provides
    fun provideFacilityFirestoreService() = FacilityFirestoreService()

    /**
     * The binding key is AddEditSpaceConsumptionPresenter, taken from the constructor call; a
     * second method here returning the same type would make Dagger fail the build with a duplicate
     * binding.
     */
    @Provides
    fun provideAddEditConsumptionPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        AddEditSpaceConsumptionPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Takes the same three collaborators as the add/edit presenter above, but its return type
     * differs, so a request for SpaceConsumptionPresenter lands here and not there.
     */
    @Provides
    fun provideSpaceConsumptionPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        SpaceConsumptionPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * One of the presenters that also receives the UploadManager; the arguments go on in the order
     * api, Firestore service, upload manager, preferences.
     */
    @Provides
    fun provideAssignmentDetailsPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, uploadManager: UploadManager, sharedPreferences: SharedPreferences) =
        AssignmentDetailsPresenter(facilityApi, firestoreService, uploadManager, sharedPreferences)

    /**
     * The only presenter in this module that takes an AssignmentTransformer, and it takes it as
     * its first constructor argument.
     */
    @Provides
    fun provideAssignmentsPresenter(
        assignmentTransformer: AssignmentTransformer,
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
    ) =
        AssignmentsPresenter(assignmentTransformer, facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun provideSpaceDetailsPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
    ) =
        SpaceDetailsPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Dagger binds whatever the expression returns, here SpacesPresenter; renaming the method
     * changes nothing for the places that inject it.
     */
    @Provides
    fun providesSectorAndSpacesPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        SpacesPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesSectorAndSpacesWorkAllocationPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) =
        SpacesWorkAllocationPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Receives every collaborator type this module deals in except AssignmentTransformer, with the
     * FacilityApplication passed first.
     */
    @Provides
    fun providesMainActivityPresenter(
        application: FacilityApplication,
        api: FacilityApi,
        firestoreService: FacilityFirestoreService, uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = MainActivityPresenter(application, api, firestoreService, uploadManager, sharedPreferences)

    @Provides
    fun providesNotificationPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        NotificationPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesNotificationHubPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        NotificationHubPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesNotificationHubLogsPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        NotificationHubLogsPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Dagger ignores the order of a provides method's parameters, but the constructor call fixes
     * it: AddTaskPresenter gets the Firestore service before the api, unlike most presenters here.
     */
    @Provides
    fun providesAddTaskPresenter(
        firestoreService: FacilityFirestoreService,
        api: FacilityApi,
        uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = AddTaskPresenter(firestoreService, api, uploadManager, sharedPreferences)

    @Provides
    fun providesAssignmentCodesPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        AssignmentCodesPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesConsumptionOverviewListPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) =
        ConsumptionsOverviewPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Like LoFoDetailsPresenter below, this one gets the UploadManager third, after the api and
     * the Firestore service.
     */
    @Provides
    fun providesAddLofoPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = AddLofoPresenter(facilityApi, firestoreService, uploadManager, sharedPreferences)

    @Provides
    fun providesGuestsPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        GuestsPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesGuestsDetailsInfoPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        GuestGeneralInfoPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesLofoCategoriesPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        LofoCategoriesPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesQuestionnairesPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) = QuestionnairesPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun provideAuditQuestionnairePresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        QuestionnairesAuditPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesQAddMaidPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        AddMaidPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * Gets the FacilityApplication first, followed by the same three arguments the plain
     * presenters take.
     */
    @Provides
    fun providesQuestionnairesReferencePresenter(
        application: FacilityApplication,
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) =
        QuestionnairesReferencePresenter(application, facilityApi, firestoreService, sharedPreferences)

    /**
     * Shares its argument list with the reference presenter above; the two stay separate bindings
     * only because their return types differ.
     */
    @Provides
    fun providesQuestionnairesSpacePresenter(
        application: FacilityApplication,
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) = QuestionnairesSpacePresenter(application, facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesGuestSpacesPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) =
        GuestSpacesPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * The class bound here comes from the network package import; the method name does not affect
     * which type Dagger resolves to it.
     */
    @Provides
    fun providesMaterialActivityPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
    ) =
        AssignmentMaterialConsumptionActivityPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun provideLofoDetailsPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = LoFoDetailsPresenter(facilityApi, firestoreService, uploadManager, sharedPreferences)

    @Provides
    fun provideLofoListPresenter(
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService,
        sharedPreferences: SharedPreferences
    ) = LofoListPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * AddQuestionPresenter is the only presenter in this module built without a
     * FacilityFirestoreService. Dagger therefore does not call the Firestore provider for it.
     */
    @Provides
    fun providesAddQuestionPresenter(
        facilityApi: FacilityApi, uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = AddQuestionPresenter(facilityApi, uploadManager, sharedPreferences)

    /**
     * The method lists the Firestore service before the api, but the constructor call passes the
     * api first; only the call's order reaches the presenter.
     */
    @Provides
    fun providesQuestionnaireQuestionPresenter(
        firestoreService: FacilityFirestoreService,
        facilityApi: FacilityApi,
        uploadManager: UploadManager, sharedPreferences: SharedPreferences
    ) = QuestionnaireQuestionsPresenter(facilityApi, firestoreService, uploadManager, sharedPreferences)

    /**
     * Returns NoticeboardListPresenter, so requests for that type resolve here whatever the method
     * is called; the application is passed first.
     */
    @Provides
    fun providesMessagesListPresenter(
        application: FacilityApplication,
        facilityApi: FacilityApi,
        firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences
    ) = NoticeboardListPresenter(application, facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesMessagesSeenPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        NoticeSeenDialogPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesMessageAddPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        NoticeAddPresenter(facilityApi, firestoreService, sharedPreferences)

    /**
     * This method and the two selection methods after it share one argument list. Each remains its
     * own binding because each returns a different presenter type.
     */
    @Provides
    fun providesSelectUsersPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        SelectUsersPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesSelectSpacesPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        SelectSpacesPresenter(facilityApi, firestoreService, sharedPreferences)

    @Provides
    fun providesSelectGuestsPresenter(facilityApi: FacilityApi, firestoreService: FacilityFirestoreService, sharedPreferences: SharedPreferences) =
        SelectGuestsPresenter(facilityApi, firestoreService, sharedPreferences)
}
