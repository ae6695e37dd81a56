/*
 * Child of NetComponent, created by its plus operator with an ObservableModule. It injects the
 * application object and the main app screens: activities, fragments and dialogs for tasks,
 * spaces, guests, questionnaires, consumption, the noticeboard and the others listed. Its bindings
 * come from ObservableModule plus everything NetModule provides. Because FacilityApplication is
 * injected here, the NetComponent must already exist and plus must be called before the
 * application's own fields are filled.
 */
package si.peldero.facility.dagger

import dagger.Subcomponent
import si.peldero.facility.FacilityApplication
import si.peldero.facility.assignment.detailed.AssignmentDetailedFragment
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesFragment
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersFragment
import si.peldero.facility.consumption.addedit.EditSpaceConsumptionFragment
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.guests.GuestsListFragment
import si.peldero.facility.guests.details.GuestDetailsActivity
import si.peldero.facility.guests.details.GuestSpaceFragment
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.lofo.add.categories.LofoCategoriesFragment
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.lofo.list.LofoListFragment
import si.peldero.facility.main.MainActivity
import si.peldero.facility.noticeboard.NoticeboardListFragment
import si.peldero.facility.noticeboard.add.NoticeAddFragment
import si.peldero.facility.noticeboard.seen.NoticeSeenDialog
import si.peldero.facility.notification.ui.NotificationActivity
import si.peldero.facility.notificationhub.NotificationHubFragment
import si.peldero.facility.notificationhub.NotificationHubLogsFragment
import si.peldero.facility.overviewconsumption.ConsumptionOverviewListFragment
import si.peldero.facility.questionnaires.QuestionnaireOverviewFragment
import si.peldero.facility.questionnaires.add.question.AddQuestionFragment
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment
import si.peldero.facility.questionnaires.questions.QuestionsListFragment
import si.peldero.facility.questionnaires.reference.space.QuestionnaireSpaceListFragment
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnaireReferenceListFragment
import si.peldero.facility.spaces.SpacesFragment
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.tasks.FilteredTaskListFragment
import si.peldero.facility.tasks.TasksFragment
import si.peldero.facility.tasks.add.AddTaskActivity
import si.peldero.facility.tasks.add.code.AssignmentCodesFragment
import si.peldero.facility.tasks.materialconsumption.EditAssignmentConsumptionFragment
import si.peldero.facility.workallocation.SpacesWorkAllocationFragment
import si.peldero.facility.workallocation.addmaid.AddMaidForWorkActivity

/**
 * As a subcomponent it has no builder of its own, so the way to obtain one is through
 * NetComponent.plus.
 */
@Subcomponent(modules = [ObservableModule::class])
interface ObservableComponent {

    /**
     * The application is injected by the same component as the screens, so anything
     * ObservableModule provides is available to it as well.
     */
    fun inject(target: FacilityApplication)
    /**
     * Dagger injects by the declared parameter type. Passing a subclass to this overload fills
     * only the fields declared in BaseActivity and its supertypes. A subclass with its own
     * injected fields needs its own overload, and the call site must hold the subclass type so
     * Kotlin picks that overload.
     */
    fun inject(target: BaseActivity)
    /**
     * The same rule holds for fragments: a reference typed as BaseFragment reaches only the fields
     * BaseFragment and its supertypes declare.
     */
    fun inject(target: BaseFragment)
    fun inject(target: FirestoreActivity)
    fun inject(target: NotificationActivity)
    fun inject(target: FlexDialogNew)

    /**
     * MainActivity has its own overload, so Dagger generates an injector that covers the fields
     * declared in MainActivity as well as inherited ones.
     */
    fun inject(target: MainActivity)

    /**
     * A new screen needs an overload of its own here. Without one, calling inject with that type
     * resolves to a base-class overload if one matches, and otherwise does not compile.
     */
    fun inject(target: SelectGuestsFragment)
    fun inject(target: SelectSpacesFragment)
    fun inject(target: SelectUsersFragment)

    fun inject(target: ConsumptionDetailsActivity)
    fun inject(target: ConsumptionOverviewListFragment)
    fun inject(target: EditSpaceConsumptionFragment)


    fun inject(target: GuestDetailsActivity)
    fun inject(target: GuestSpaceFragment)
    fun inject(target: GuestsListFragment)

    fun inject(target: LofoCategoriesFragment)
    fun inject(target: LofoListFragment)
    fun inject(target: AddLofoActivity)
    fun inject(target: LoFoDetailsActivity)

    fun inject(target: NoticeAddFragment)
    fun inject(target: NoticeboardListFragment)
    fun inject(target: NoticeSeenDialog)


    fun inject(target: NotificationHubFragment)
    fun inject(target: NotificationHubLogsFragment)

    fun inject(target: QuestionnaireOverviewFragment)
    fun inject(target: AddQuestionFragment)
    fun inject(target: QuestionsListFragment)
    fun inject(target: QuestionnaireSpaceListFragment)
    fun inject(target: QuestionnaireAuditFragment)
    fun inject(target: QuestionnaireReferenceListFragment)

    fun inject(target: SpacesFragment)
    fun inject(target: SpaceDetailsFragment)

    fun inject(target: AddTaskActivity)
    fun inject(target: FilteredTaskListFragment)
    fun inject(target: AssignmentDetailedFragment)
    fun inject(target: EditAssignmentConsumptionFragment)
    fun inject(target: AssignmentCodesFragment)
    fun inject(target: TasksFragment)

    fun inject(target: AddMaidForWorkActivity)
    fun inject(target: SpacesWorkAllocationFragment)
}
