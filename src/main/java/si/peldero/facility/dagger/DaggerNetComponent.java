/*
 * Builds the app's object graph and fills the fields of its screens, services and application
 * object. A parent component is created through its Builder from a NetModule and wires memoizing
 * providers for Gson, the HTTP client, Retrofit, the API, shared preferences, an upload manager
 * and the login presenters. Calling plus with an ObservableModule opens a child component that
 * reads the parent's providers directly and adds its own Firestore service and main-activity
 * presenter. Each inject call copies provider results into the target's fields, base-class fields
 * first. Feature presenters in the child are requested from the module again on every injection
 * instead of being cached.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import si.peldero.facility.FCMMessaging;
import si.peldero.facility.FCMMessaging_MembersInjector;
import si.peldero.facility.FacilityApplication;
import si.peldero.facility.FacilityApplication_MembersInjector;
import si.peldero.facility.assignment.detailed.AssignmentDetailedFragment;
import si.peldero.facility.assignment.detailed.AssignmentDetailedFragment_MembersInjector;
import si.peldero.facility.common.BaseActivity;
import si.peldero.facility.common.BaseActivity_MembersInjector;
import si.peldero.facility.common.BaseFragment;
import si.peldero.facility.common.BaseFragment_MembersInjector;
import si.peldero.facility.common.FirestoreActivity;
import si.peldero.facility.common.FirestoreActivity_MembersInjector;
import si.peldero.facility.common.dialog.FlexDialogNew;
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment;
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment_MembersInjector;
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsPresenter;
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesFragment;
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesFragment_MembersInjector;
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesPresenter;
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersFragment;
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersFragment_MembersInjector;
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersPresenter;
import si.peldero.facility.consumption.addedit.AddEditSpaceConsumptionPresenter;
import si.peldero.facility.consumption.addedit.EditSpaceConsumptionFragment;
import si.peldero.facility.consumption.addedit.EditSpaceConsumptionFragment_MembersInjector;
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity;
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity_MembersInjector;
import si.peldero.facility.consumption.details.SpaceConsumptionPresenter;
import si.peldero.facility.guests.GuestsListFragment;
import si.peldero.facility.guests.GuestsListFragment_MembersInjector;
import si.peldero.facility.guests.GuestsPresenter;
import si.peldero.facility.guests.details.GuestDetailsActivity;
import si.peldero.facility.guests.details.GuestDetailsActivity_MembersInjector;
import si.peldero.facility.guests.details.GuestGeneralInfoPresenter;
import si.peldero.facility.guests.details.GuestSpaceFragment;
import si.peldero.facility.guests.details.GuestSpaceFragment_MembersInjector;
import si.peldero.facility.guests.details.GuestSpacesPresenter;
import si.peldero.facility.lofo.add.AddLofoActivity;
import si.peldero.facility.lofo.add.AddLofoActivity_MembersInjector;
import si.peldero.facility.lofo.add.AddLofoPresenter;
import si.peldero.facility.lofo.add.categories.LofoCategoriesFragment;
import si.peldero.facility.lofo.add.categories.LofoCategoriesFragment_MembersInjector;
import si.peldero.facility.lofo.add.categories.LofoCategoriesPresenter;
import si.peldero.facility.lofo.details.LoFoDetailsActivity;
import si.peldero.facility.lofo.details.LoFoDetailsActivity_MembersInjector;
import si.peldero.facility.lofo.details.LoFoDetailsPresenter;
import si.peldero.facility.lofo.list.LofoListFragment;
import si.peldero.facility.lofo.list.LofoListFragment_MembersInjector;
import si.peldero.facility.lofo.list.LofoListPresenter;
import si.peldero.facility.login.ChooseRealmPresenter;
import si.peldero.facility.login.LoginActivity;
import si.peldero.facility.login.LoginChooseRealmFragment;
import si.peldero.facility.login.LoginChooseRealmFragment_MembersInjector;
import si.peldero.facility.login.LoginChooseUserFragment;
import si.peldero.facility.login.LoginInputPasswordFragment;
import si.peldero.facility.login.LoginInputPasswordFragment_MembersInjector;
import si.peldero.facility.login.LoginInputRealmFragment;
import si.peldero.facility.login.LoginInputRealmFragment_MembersInjector;
import si.peldero.facility.login.LoginInputUsernameFragment;
import si.peldero.facility.login.LoginRequestResetPasswordFragment;
import si.peldero.facility.login.LoginRequestResetPasswordFragment_MembersInjector;
import si.peldero.facility.login.LoginResetPasswordFragment;
import si.peldero.facility.login.LoginResetPasswordFragment_MembersInjector;
import si.peldero.facility.main.MainActivity;
import si.peldero.facility.main.MainActivityPresenter;
import si.peldero.facility.main.MainActivity_MembersInjector;
import si.peldero.facility.noticeboard.NoticeboardListFragment;
import si.peldero.facility.noticeboard.NoticeboardListFragment_MembersInjector;
import si.peldero.facility.noticeboard.NoticeboardListPresenter;
import si.peldero.facility.noticeboard.add.NoticeAddFragment;
import si.peldero.facility.noticeboard.add.NoticeAddFragment_MembersInjector;
import si.peldero.facility.noticeboard.add.NoticeAddPresenter;
import si.peldero.facility.noticeboard.seen.NoticeSeenDialog;
import si.peldero.facility.noticeboard.seen.NoticeSeenDialogPresenter;
import si.peldero.facility.noticeboard.seen.NoticeSeenDialog_MembersInjector;
import si.peldero.facility.notification.ui.NotificationActivity;
import si.peldero.facility.notification.ui.NotificationActivity_MembersInjector;
import si.peldero.facility.notification.ui.NotificationPresenter;
import si.peldero.facility.notificationhub.NotificationHubFragment;
import si.peldero.facility.notificationhub.NotificationHubFragment_MembersInjector;
import si.peldero.facility.notificationhub.NotificationHubLogsFragment;
import si.peldero.facility.notificationhub.NotificationHubLogsFragment_MembersInjector;
import si.peldero.facility.notificationhub.NotificationHubLogsPresenter;
import si.peldero.facility.notificationhub.NotificationHubPresenter;
import si.peldero.facility.overviewconsumption.ConsumptionOverviewListFragment;
import si.peldero.facility.overviewconsumption.ConsumptionOverviewListFragment_MembersInjector;
import si.peldero.facility.overviewconsumption.ConsumptionsOverviewPresenter;
import si.peldero.facility.questionnaires.QuestionnaireOverviewFragment;
import si.peldero.facility.questionnaires.QuestionnaireOverviewFragment_MembersInjector;
import si.peldero.facility.questionnaires.add.question.AddQuestionFragment;
import si.peldero.facility.questionnaires.add.question.AddQuestionFragment_MembersInjector;
import si.peldero.facility.questionnaires.add.question.AddQuestionPresenter;
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment;
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment_MembersInjector;
import si.peldero.facility.questionnaires.audit.QuestionnairesAuditPresenter;
import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsPresenter;
import si.peldero.facility.questionnaires.questions.QuestionsListFragment;
import si.peldero.facility.questionnaires.questions.QuestionsListFragment_MembersInjector;
import si.peldero.facility.questionnaires.reference.space.QuestionnaireSpaceListFragment;
import si.peldero.facility.questionnaires.reference.space.QuestionnaireSpaceListFragment_MembersInjector;
import si.peldero.facility.questionnaires.reference.space.QuestionnairesSpacePresenter;
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnaireReferenceListFragment;
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnaireReferenceListFragment_MembersInjector;
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnairesReferencePresenter;
import si.peldero.facility.spaces.SpacesFragment;
import si.peldero.facility.spaces.SpacesFragment_MembersInjector;
import si.peldero.facility.spaces.SpacesPresenter;
import si.peldero.facility.spaces.details.SpaceDetailsFragment;
import si.peldero.facility.spaces.details.SpaceDetailsFragment_MembersInjector;
import si.peldero.facility.spaces.details.SpaceDetailsPresenter;
import si.peldero.facility.tasks.AssignmentTransformer;
import si.peldero.facility.tasks.AssignmentsPresenter;
import si.peldero.facility.tasks.FilteredTaskListFragment;
import si.peldero.facility.tasks.FilteredTaskListFragment_MembersInjector;
import si.peldero.facility.tasks.TasksFragment;
import si.peldero.facility.tasks.TasksFragment_MembersInjector;
import si.peldero.facility.tasks.add.AddTaskActivity;
import si.peldero.facility.tasks.add.AddTaskActivity_MembersInjector;
import si.peldero.facility.tasks.add.AddTaskPresenter;
import si.peldero.facility.tasks.add.code.AssignmentCodesFragment;
import si.peldero.facility.tasks.add.code.AssignmentCodesFragment_MembersInjector;
import si.peldero.facility.tasks.add.code.AssignmentCodesPresenter;
import si.peldero.facility.tasks.materialconsumption.EditAssignmentConsumptionFragment;
import si.peldero.facility.tasks.materialconsumption.EditAssignmentConsumptionFragment_MembersInjector;
import si.peldero.facility.workallocation.SpacesWorkAllocationFragment;
import si.peldero.facility.workallocation.SpacesWorkAllocationFragment_MembersInjector;
import si.peldero.facility.workallocation.SpacesWorkAllocationPresenter;
import si.peldero.facility.workallocation.addmaid.AddMaidForWorkActivity;
import si.peldero.facility.workallocation.addmaid.AddMaidForWorkActivity_MembersInjector;
import si.peldero.facility.workallocation.addmaid.AddMaidPresenter;
import si.peldero.network.AccessTokenPresenter;
import si.peldero.network.AssignmentDetailsPresenter;
import si.peldero.network.AssignmentMaterialConsumptionActivityPresenter;
import si.peldero.network.FacilityInterceptor;
import si.peldero.network.QuestionnairesPresenter;
import si.peldero.network.RealmLoginPresenter;
import si.peldero.network.RequestResetPasswordPresenter;
import si.peldero.network.ResetPasswordPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

/**
 * Holds one memoizing provider per parent binding. The fields are assigned once in initialize and
 * afterwards only read, both here and by ObservableComponentImpl. Every object they produce is
 * therefore shared by all injections made through this component and through any child opened with
 * plus.
 */
public final class DaggerNetComponent implements NetComponent {
    /**
     * Retrofit instance built from the Gson and OkHttpClient providers; its only reader in this
     * class is the FacilityApi factory.
     */
    private Provider<Retrofit> provideRetrofitProvider;
    /**
     * Supplies the FacilityApplication straight from the module; the HTTP client, preferences,
     * upload manager, assignment transformer, main-activity presenter and three child presenters
     * are all built from it.
     */
    private Provider<FacilityApplication> providesApplicationProvider;
    /**
     * The API object; it is the most widely read provider here after shared preferences, reaching
     * login presenters, the upload manager, FCMMessaging, MainActivity, the application object and
     * nearly every child presenter.
     */
    private Provider<FacilityApi> provideFacilityApiProvider;
    private Provider<Gson> provideGsonProvider;
    /**
     * HTTP client built from the application and the interceptor; nothing in this class reads it
     * except the Retrofit factory.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;
    /**
     * The same interceptor instance goes to the OkHttpClient factory and to every login fragment
     * and MainActivity that receives a FacilityInterceptor, so each screen holds the very object
     * that the client factory was given.
     */
    private Provider<FacilityInterceptor> provideInterceptorProvider;
    /**
     * Shared preferences built from the application on first use; every injection method that sets
     * fields reads it, except the one for NoticeSeenDialog.
     */
    private Provider<SharedPreferences> providesSharedPreferencesProvider;
    /**
     * Scoped like the other fields, so a recreated password fragment in the same component
     * receives the same presenter object as before rather than a new one.
     */
    private Provider<AccessTokenPresenter> providesAccessTokenPresenterProvider;
    private Provider<RequestResetPasswordPresenter> providesRequestResetPasswordPresenterProvider;
    private Provider<ResetPasswordPresenter> providesResetPasswordPresenterProvider;
    /**
     * Login presenters in these fields each take the API and shared preferences; because they are
     * memoized, their internal state outlives any single fragment that holds them.
     */
    private Provider<RealmLoginPresenter> provideRealmLoginPresenterProvider;
    /**
     * A plain String taken only from the module and handed to LoginInputRealmFragment as its
     * center host.
     */
    private Provider<String> provideCenterHostProvider;
    /**
     * Upload manager built from the application, the API and preferences; it is injected into
     * every BaseActivity-based screen and passed into several child presenters.
     */
    private Provider<UploadManager> provideUploadManagerProvider;
    private Provider<ChooseRealmPresenter> provideChooseRealmLoginPresenterProvider;
    /**
     * Assignment transformer built from the application and preferences; its only reader is the
     * child's assignmentsPresenter method.
     */
    private Provider<AssignmentTransformer> provideAssignmentTransformerProvider;

    /**
     * Private so that only Builder.build can create a component. initialize runs inside the
     * constructor, so every provider field is non-null before any inject or plus call can be made.
     */
    private DaggerNetComponent(NetModule netModuleBuilder) {

        initialize(netModuleBuilder);

    }

    /**
     * Entry point for creating the component; a NetModule must be passed to the returned builder
     * before build is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the single required module and then creates the component; the builder itself holds
     * no other state.
     */
    public static final class Builder {
        /**
         * Stays null until netModule is called; build checks it.
         */
        private NetModule netModule;

        private Builder() {
        }

        /**
         * Rejects a null module at once through checkNotNull, which throws a NullPointerException.
         * A second call replaces the module stored earlier. Returns the same builder so calls can
         * be chained.
         */
        public Builder netModule(NetModule netModule) {
            this.netModule = Preconditions.checkNotNull(netModule);
            return this;
        }

        /**
         * checkBuilderRequirement throws an IllegalStateException when netModule was never set.
         * Each call creates a new component with its own provider caches, so two components built
         * from the same module do not share the objects they produce.
         */
        public NetComponent build() {
            Preconditions.checkBuilderRequirement(netModule, NetModule.class);
            return new DaggerNetComponent(netModule);
        }
    }

    /**
     * Order matters: each create call receives the current value of the provider fields it depends
     * on, so a dependency must be assigned before the line that uses it, or its dependent would
     * capture a null provider. DoubleCheck.provider wraps each factory so that the first get
     * creates the object and later gets return that same object.
     */
    private void initialize(NetModule netModuleBuilder) {
        // Gson depends only on the module, so it can be wired first.
        this.provideGsonProvider = DoubleCheck.provider(NetModule_ProvideGsonFactory.create(netModuleBuilder));
        this.providesApplicationProvider = DoubleCheck.provider(NetModule_ProvidesApplicationFactory.create(netModuleBuilder));
        // The interceptor is wired before the client because the client factory below is handed
        // this field.
        this.provideInterceptorProvider = DoubleCheck.provider(NetModule_ProvideInterceptorFactory.create(netModuleBuilder));
        // Needs the application and interceptor providers assigned on the two lines above;
        // swapping this line above them would hand the factory null references.
        this.provideOkHttpClientProvider = DoubleCheck.provider(NetModule_ProvideOkHttpClientFactory.create(netModuleBuilder, providesApplicationProvider, provideInterceptorProvider));
        // The first get on this provider pulls Gson and the OkHttpClient, and the client in turn
        // pulls the application and interceptor; each of these is created once and reused.
        this.provideRetrofitProvider = DoubleCheck.provider(NetModule_ProvideRetrofitFactory.create(netModuleBuilder, provideGsonProvider, provideOkHttpClientProvider));
        this.providesSharedPreferencesProvider = DoubleCheck.provider(NetModule_ProvidesSharedPreferencesFactory.create(netModuleBuilder, providesApplicationProvider));
        // Trace of a first call to provideFacilityApiProvider.get: Retrofit is created, which
        // creates Gson and the client, which creates the application and the interceptor, six
        // objects in all, each only once; a later call returns the cached API with no further
        // work.
        this.provideFacilityApiProvider = DoubleCheck.provider(NetModule_ProvideFacilityApiFactory.create(netModuleBuilder, provideRetrofitProvider));
        // The four login-related presenters on these lines all depend on the same pair of
        // providers, the API and preferences, both assigned above.
        this.providesAccessTokenPresenterProvider = DoubleCheck.provider(NetModule_ProvidesAccessTokenPresenterFactory.create(netModuleBuilder, provideFacilityApiProvider, providesSharedPreferencesProvider));
        this.providesRequestResetPasswordPresenterProvider = DoubleCheck.provider(NetModule_ProvidesRequestResetPasswordPresenterFactory.create(netModuleBuilder, provideFacilityApiProvider, providesSharedPreferencesProvider));
        this.providesResetPasswordPresenterProvider = DoubleCheck.provider(NetModule_ProvidesResetPasswordPresenterFactory.create(netModuleBuilder, provideFacilityApiProvider, providesSharedPreferencesProvider));
        this.provideRealmLoginPresenterProvider = DoubleCheck.provider(NetModule_ProvideRealmLoginPresenterFactory.create(netModuleBuilder, provideFacilityApiProvider, providesSharedPreferencesProvider));
        // Has no dependencies, so its position in this method is free; it only has to be set
        // before the realm fragment is injected.
        this.provideCenterHostProvider = DoubleCheck.provider(NetModule_ProvideCenterHostFactory.create(netModuleBuilder));
        // Needs three earlier providers; the upload manager is wired after all of them so none is
        // captured as null.
        this.provideUploadManagerProvider = DoubleCheck.provider(NetModule_ProvideUploadManagerFactory.create(netModuleBuilder, providesApplicationProvider, provideFacilityApiProvider, providesSharedPreferencesProvider));
        this.provideChooseRealmLoginPresenterProvider = DoubleCheck.provider(NetModule_ProvideChooseRealmLoginPresenterFactory.create(netModuleBuilder, provideFacilityApiProvider, providesSharedPreferencesProvider));
        // Wired last; the child component reads this field when it builds an AssignmentsPresenter.
        this.provideAssignmentTransformerProvider = DoubleCheck.provider(NetModule_ProvideAssignmentTransformerFactory.create(netModuleBuilder, providesApplicationProvider, providesSharedPreferencesProvider));
    }

    /**
     * Public entry points for types that need only parent bindings; each delegates to a private
     * helper whose returned instance is discarded here.
     */
    @Override
    public void inject(FCMMessaging FCMMessaging) {
        injectFCMMessaging(FCMMessaging);
    }

    @Override
    public void inject(LoginInputPasswordFragment loginInputPasswordFragment) {
        injectLoginInputPasswordFragment(loginInputPasswordFragment);
    }

    @Override
    public void inject(LoginRequestResetPasswordFragment loginRequestResetPasswordFragment) {
        injectLoginRequestResetPasswordFragment(loginRequestResetPasswordFragment);
    }

    @Override
    public void inject(LoginResetPasswordFragment passwordFragment) {
        injectLoginResetPasswordFragment(passwordFragment);
    }

    /**
     * The username fragment needs nothing beyond shared preferences, which its helper sets.
     */
    @Override
    public void inject(LoginInputUsernameFragment usernameFragment) {
        injectLoginInputUsernameFragment(usernameFragment);
    }

    @Override
    public void inject(LoginInputRealmFragment inputRealmFragment) {
        injectLoginInputRealmFragment(inputRealmFragment);
    }

    /**
     * LoginActivity is injected by the parent, so it can be filled without any ObservableComponent
     * having been opened.
     */
    @Override
    public void inject(LoginActivity loginActivity) {
        injectLoginActivity(loginActivity);
    }

    @Override
    public void inject(LoginChooseRealmFragment loginChooseRealmFragment) {
        injectLoginChooseRealmFragment(loginChooseRealmFragment);
    }

    @Override
    public void inject(LoginChooseUserFragment loginChooseUserFragment) {
        injectLoginChooseUserFragment(loginChooseUserFragment);
    }

    /**
     * Calling get on the API provider here can trigger the whole network chain on first use, so
     * the first FCMMessaging injection may be the point where Retrofit and the HTTP client are
     * created.
     */
    private FCMMessaging injectFCMMessaging(FCMMessaging instance) {
        FCMMessaging_MembersInjector.injectFacilityApi(instance, provideFacilityApiProvider.get());
        FCMMessaging_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        return instance;
    }

    /**
     * Base-fragment field first, then the fragment's own fields; the interceptor handed over is
     * the one the HTTP client factory received.
     */
    private LoginInputPasswordFragment injectLoginInputPasswordFragment(LoginInputPasswordFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        LoginInputPasswordFragment_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
        LoginInputPasswordFragment_MembersInjector.injectAccessTokenPresenter(instance, providesAccessTokenPresenterProvider.get());
        return instance;
    }

    /**
     * Same shape as the password fragment, except the presenter set is the request-reset one.
     */
    private LoginRequestResetPasswordFragment injectLoginRequestResetPasswordFragment(LoginRequestResetPasswordFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        LoginRequestResetPasswordFragment_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
        LoginRequestResetPasswordFragment_MembersInjector.injectRequestResetPasswordPresenter(instance, providesRequestResetPasswordPresenterProvider.get());
        return instance;
    }

    /**
     * Same shape again, with the reset-password presenter; all three helpers read the shared
     * interceptor.
     */
    private LoginResetPasswordFragment injectLoginResetPasswordFragment(LoginResetPasswordFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        LoginResetPasswordFragment_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
        LoginResetPasswordFragment_MembersInjector.injectResetPasswordPresenter(instance, providesResetPasswordPresenterProvider.get());
        return instance;
    }

    /**
     * Only the base-fragment preferences are set; this fragment receives no presenter from here.
     */
    private LoginInputUsernameFragment injectLoginInputUsernameFragment(LoginInputUsernameFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        return instance;
    }

    /**
     * The only place the center host string is used; its value comes unchanged from the module.
     */
    private LoginInputRealmFragment injectLoginInputRealmFragment(LoginInputRealmFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        LoginInputRealmFragment_MembersInjector.injectRealmLoginPresenter(instance, provideRealmLoginPresenterProvider.get());
        LoginInputRealmFragment_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
        LoginInputRealmFragment_MembersInjector.injectCenterHost(instance, provideCenterHostProvider.get());
        return instance;
    }

    /**
     * Sets only the BaseActivity fields, the Firestore-related fields are not set here, because
     * the providers for those live in the child component.
     */
    private LoginActivity injectLoginActivity(LoginActivity instance) {
        BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
        return instance;
    }

    /**
     * Receives the memoized choose-realm presenter and the shared interceptor after the base
     * preferences.
     */
    private LoginChooseRealmFragment injectLoginChooseRealmFragment(LoginChooseRealmFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        LoginChooseRealmFragment_MembersInjector.injectChooseRealmPresenter(instance, provideChooseRealmLoginPresenterProvider.get());
        LoginChooseRealmFragment_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
        return instance;
    }

    /**
     * Like the username fragment, only shared preferences are set.
     */
    private LoginChooseUserFragment injectLoginChooseUserFragment(LoginChooseUserFragment instance) {
        BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
        return instance;
    }

    /**
     * A null module fails the check with a NullPointerException. Each call returns a brand-new
     * child; the parent keeps no reference to it, so the caller must hold on to the returned
     * component to keep reusing its Firestore service and main-activity presenter.
     */
    @Override
    public ObservableComponent plus(ObservableModule observableModule) {
        Preconditions.checkNotNull(observableModule);
        return new ObservableComponentImpl(observableModule);
    }

    /**
     * Non-static, so it reads the parent's provider fields directly; those are already set because
     * the parent's constructor ran initialize before plus could be called. Its own two scoped
     * providers are per child, while every presenter method below is unscoped.
     */
    private final class ObservableComponentImpl implements ObservableComponent {
        /**
         * One Firestore service per child component, shared by all injections and presenters
         * created through that child.
         */
        private Provider<FacilityFirestoreService> provideFacilityFirestoreServiceProvider;

        /**
         * One main-activity presenter per child; every activity injected with FirestoreActivity
         * fields through the same child receives this same instance.
         */
        private Provider<MainActivityPresenter> providesMainActivityPresenterProvider;

        /**
         * Kept because the unscoped presenter methods below call into the module on every
         * injection, long after initialize has run.
         */
        private final ObservableModule observableModule;

        /**
         * Stores the module, then wires the two scoped providers.
         */
        private ObservableComponentImpl(ObservableModule observableModuleBuilder) {
            this.observableModule = observableModuleBuilder;
            initialize(observableModuleBuilder);

        }

        /**
         * Not memoized: each call requests a presenter from the module again, with fresh get
         * results drawn from the parent's shared objects and this child's Firestore service.
         */
        private AddTaskPresenter addTaskPresenter() {
            return ObservableModule_ProvidesAddTaskPresenterFactory.providesAddTaskPresenter(observableModule,
                    provideFacilityFirestoreServiceProvider.get(), provideFacilityApiProvider.get(),
                    provideUploadManagerProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Argument order here is API, Firestore service, preferences; several methods below pass
         * the same three values in differing order, so the order must match each module method's
         * parameters.
         */
        private SpacesPresenter spacesPresenter() {
            return ObservableModule_ProvidesSectorAndSpacesPresenterFactory.providesSectorAndSpacesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Used by TasksFragment, MainActivity and FilteredTaskListFragment; each of those
         * injections makes its own call, so no presenter instance is cached in this class. The
         * transformer argument is the parent's memoized one.
         */
        private AssignmentsPresenter assignmentsPresenter() {
            return ObservableModule_ProvideAssignmentsPresenterFactory.provideAssignmentsPresenter(observableModule,
                    provideAssignmentTransformerProvider.get(), provideFacilityApiProvider.get(),
                    provideFacilityFirestoreServiceProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the API, the Firestore service and preferences, with no upload manager.
         */
        private SpaceDetailsPresenter spaceDetailsPresenter() {
            return ObservableModule_ProvideSpaceDetailsPresenterFactory.provideSpaceDetailsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Also receives the upload manager, unlike the space-details presenter above.
         */
        private AssignmentDetailsPresenter assignmentDetailsPresenter() {
            return ObservableModule_ProvideAssignmentDetailsPresenterFactory.provideAssignmentDetailsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    provideUploadManagerProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Requested again for each AssignmentCodesFragment injected.
         */
        private AssignmentCodesPresenter assignmentCodesPresenter() {
            return ObservableModule_ProvidesAssignmentCodesPresenterFactory.providesAssignmentCodesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * The hub fragment also receives the Firestore service directly, and the instance it gets
         * is the same one passed in here.
         */
        private NotificationHubPresenter notificationHubPresenter() {
            return ObservableModule_ProvidesNotificationHubPresenterFactory.providesNotificationHubPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Same three inputs as the hub presenter; the logs fragment receives no direct Firestore
         * reference.
         */
        private NotificationHubLogsPresenter notificationHubLogsPresenter() {
            return ObservableModule_ProvidesNotificationHubLogsPresenterFactory.providesNotificationHubLogsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Takes the upload manager in addition to the common three inputs.
         */
        private LoFoDetailsPresenter loFoDetailsPresenter() {
            return ObservableModule_ProvideLofoDetailsPresenterFactory.provideLofoDetailsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    provideUploadManagerProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Same four inputs as the details presenter above, requested from a different module
         * method.
         */
        private AddLofoPresenter addLofoPresenter() {
            return ObservableModule_ProvidesAddLofoPresenterFactory.providesAddLofoPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    provideUploadManagerProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs; one call per LofoListFragment injected.
         */
        private LofoListPresenter lofoListPresenter() {
            return ObservableModule_ProvideLofoListPresenterFactory.provideLofoListPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs; one call per LofoCategoriesFragment injected.
         */
        private LofoCategoriesPresenter lofoCategoriesPresenter() {
            return ObservableModule_ProvidesLofoCategoriesPresenterFactory.providesLofoCategoriesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs and injected into QuestionnaireOverviewFragment.
         */
        private QuestionnairesPresenter questionnairesPresenter() {
            return ObservableModule_ProvidesQuestionnairesPresenterFactory.providesQuestionnairesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * One of three presenters that also take the application object as their first dependency.
         */
        private QuestionnairesReferencePresenter questionnairesReferencePresenter() {
            return ObservableModule_ProvidesQuestionnairesReferencePresenterFactory.providesQuestionnairesReferencePresenter(observableModule,
                    providesApplicationProvider.get(), provideFacilityApiProvider.get(),
                    provideFacilityFirestoreServiceProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Like the reference presenter, it receives the application ahead of the API, Firestore
         * service and preferences.
         */
        private QuestionnairesSpacePresenter questionnairesSpacePresenter() {
            return ObservableModule_ProvidesQuestionnairesSpacePresenterFactory.providesQuestionnairesSpacePresenter(observableModule,
                    providesApplicationProvider.get(), provideFacilityApiProvider.get(),
                    provideFacilityFirestoreServiceProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs and injected into QuestionnaireAuditFragment.
         */
        private QuestionnairesAuditPresenter questionnairesAuditPresenter() {
            return ObservableModule_ProvideAuditQuestionnairePresenterFactory.provideAuditQuestionnairePresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Here the Firestore service comes before the API in the argument list, and the upload
         * manager is included.
         */
        private QuestionnaireQuestionsPresenter questionnaireQuestionsPresenter() {
            return ObservableModule_ProvidesQuestionnaireQuestionPresenterFactory.providesQuestionnaireQuestionPresenter(observableModule,
                    provideFacilityFirestoreServiceProvider.get(), provideFacilityApiProvider.get(),
                    provideUploadManagerProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Takes no Firestore service, only the API, the upload manager and preferences.
         */
        private AddQuestionPresenter addQuestionPresenter() {
            return ObservableModule_ProvidesAddQuestionPresenterFactory.providesAddQuestionPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideUploadManagerProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for the work-allocation fragment.
         */
        private SpacesWorkAllocationPresenter spacesWorkAllocationPresenter() {
            return ObservableModule_ProvidesSectorAndSpacesWorkAllocationPresenterFactory.providesSectorAndSpacesWorkAllocationPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for AddMaidForWorkActivity.
         */
        private AddMaidPresenter addMaidPresenter() {
            return ObservableModule_ProvidesQAddMaidPresenterFactory.providesQAddMaidPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for ConsumptionDetailsActivity.
         */
        private SpaceConsumptionPresenter spaceConsumptionPresenter() {
            return ObservableModule_ProvideSpaceConsumptionPresenterFactory.provideSpaceConsumptionPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for the consumption overview list.
         */
        private ConsumptionsOverviewPresenter consumptionsOverviewPresenter() {
            return ObservableModule_ProvidesConsumptionOverviewListPresenterFactory.providesConsumptionOverviewListPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for the guests list.
         */
        private GuestsPresenter guestsPresenter() {
            return ObservableModule_ProvidesGuestsPresenterFactory.providesGuestsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for NotificationActivity.
         */
        private NotificationPresenter notificationPresenter() {
            return ObservableModule_ProvidesNotificationPresenterFactory.providesNotificationPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for GuestDetailsActivity.
         */
        private GuestGeneralInfoPresenter guestGeneralInfoPresenter() {
            return ObservableModule_ProvidesGuestsDetailsInfoPresenterFactory.providesGuestsDetailsInfoPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for EditSpaceConsumptionFragment.
         */
        private AddEditSpaceConsumptionPresenter addEditSpaceConsumptionPresenter() {
            return ObservableModule_ProvideAddEditConsumptionPresenterFactory.provideAddEditConsumptionPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for EditAssignmentConsumptionFragment.
         */
        private AssignmentMaterialConsumptionActivityPresenter assignmentMaterialConsumptionActivityPresenter() {
            return ObservableModule_ProvidesMaterialActivityPresenterFactory.providesMaterialActivityPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for GuestSpaceFragment.
         */
        private GuestSpacesPresenter guestSpacesPresenter() {
            return ObservableModule_ProvidesGuestSpacesPresenterFactory.providesGuestSpacesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Takes the application first, as the two questionnaire reference and space presenters do.
         */
        private NoticeboardListPresenter noticeboardListPresenter() {
            return ObservableModule_ProvidesMessagesListPresenterFactory.providesMessagesListPresenter(observableModule,
                    providesApplicationProvider.get(), provideFacilityApiProvider.get(),
                    provideFacilityFirestoreServiceProvider.get(), providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs; its dialog is the only target that receives no
         * shared preferences.
         */
        private NoticeSeenDialogPresenter noticeSeenDialogPresenter() {
            return ObservableModule_ProvidesMessagesSeenPresenterFactory.providesMessagesSeenPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * Built from the three common inputs for NoticeAddFragment.
         */
        private NoticeAddPresenter noticeAddPresenter() {
            return ObservableModule_ProvidesMessageAddPresenterFactory.providesMessageAddPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * The three selection presenters that follow share the same inputs and are each requested
         * once per fragment injection.
         */
        private SelectUsersPresenter selectUsersPresenter() {
            return ObservableModule_ProvidesSelectUsersPresenterFactory.providesSelectUsersPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        private SelectSpacesPresenter selectSpacesPresenter() {
            return ObservableModule_ProvidesSelectSpacesPresenterFactory.providesSelectSpacesPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        private SelectGuestsPresenter selectGuestsPresenter() {
            return ObservableModule_ProvidesSelectGuestsPresenterFactory.providesSelectGuestsPresenter(observableModule,
                    provideFacilityApiProvider.get(), provideFacilityFirestoreServiceProvider.get(),
                    providesSharedPreferencesProvider.get());
        }

        /**
         * The Firestore provider must be assigned first, because the main-activity factory on the
         * next line captures this field along with four parent providers.
         */
        private void initialize(ObservableModule observableModuleBuilder) {
            this.provideFacilityFirestoreServiceProvider = DoubleCheck.provider(ObservableModule_ProvideFacilityFirestoreServiceFactory.create(observableModuleBuilder));
            // Five dependencies: the application, API, upload manager and preferences from the
            // parent, plus this child's Firestore service.
            this.providesMainActivityPresenterProvider = DoubleCheck.provider(ObservableModule_ProvidesMainActivityPresenterFactory.create(observableModuleBuilder, providesApplicationProvider, provideFacilityApiProvider, provideFacilityFirestoreServiceProvider, provideUploadManagerProvider, providesSharedPreferencesProvider));
        }

        /**
         * The application object is filled through a child because it needs the Firestore service,
         * which only a child provides.
         */
        @Override
        public void inject(FacilityApplication facilityApplication) {
            injectFacilityApplication(facilityApplication);
        }

        /**
         * Entry points from here to the end all delegate to private helpers that set the target's
         * fields and return it.
         */
        @Override
        public void inject(BaseActivity baseActivity) {
            injectBaseActivity(baseActivity);
        }

        /**
         * FirestoreActivity receives the BaseActivity fields as well as its own two.
         */
        @Override
        public void inject(FirestoreActivity firestoreActivity) {
            injectFirestoreActivity(firestoreActivity);
        }

        @Override
        public void inject(BaseFragment baseFragment) {
            injectBaseFragment(baseFragment);
        }

        @Override
        public void inject(AddTaskActivity addTaskActivity) {
            injectAddTaskActivity(addTaskActivity);
        }

        @Override
        public void inject(SpacesFragment spacesFragment) {
            injectSpacesFragment(spacesFragment);
        }

        @Override
        public void inject(TasksFragment tasksFragment) {
            injectTasksFragment(tasksFragment);
        }

        @Override
        public void inject(SpaceDetailsFragment spaceDetailsFragment) {
            injectSpaceDetailsFragment(spaceDetailsFragment);
        }

        @Override
        public void inject(MainActivity mainActivity) {
            injectMainActivity(mainActivity);
        }

        @Override
        public void inject(FilteredTaskListFragment filteredTaskListFragment) {
            injectFilteredTaskListFragment(filteredTaskListFragment);
        }

        @Override
        public void inject(AssignmentDetailedFragment assignmentDetailedFragment) {
            injectAssignmentDetailedFragment(assignmentDetailedFragment);
        }

        @Override
        public void inject(AssignmentCodesFragment assignmentCodesFragment) {
            injectAssignmentCodesFragment(assignmentCodesFragment);
        }

        @Override
        public void inject(NotificationHubFragment notificationHubFragment) {
            injectNotificationHubFragment(notificationHubFragment);
        }

        @Override
        public void inject(NotificationHubLogsFragment notificationHubLogsFragment) {
            injectNotificationHubLogsFragment(notificationHubLogsFragment);
        }

        @Override
        public void inject(LoFoDetailsActivity loFoDetailsActivity) {
            injectLoFoDetailsActivity(loFoDetailsActivity);
        }

        @Override
        public void inject(AddLofoActivity addLofoActivity) {
            injectAddLofoActivity(addLofoActivity);
        }

        @Override
        public void inject(LofoListFragment lofoListFragment) {
            injectLofoListFragment(lofoListFragment);
        }

        @Override
        public void inject(LofoCategoriesFragment lofoCategoriesFragment) {
            injectLofoCategoriesFragment(lofoCategoriesFragment);
        }

        @Override
        public void inject(QuestionnaireOverviewFragment questionnaireOverviewFragment) {
            injectQuestionnaireOverviewFragment(questionnaireOverviewFragment);
        }

        @Override
        public void inject(QuestionnaireReferenceListFragment questionnaireReferenceListFragment) {
            injectQuestionnaireReferenceListFragment(questionnaireReferenceListFragment);
        }

        @Override
        public void inject(QuestionnaireSpaceListFragment questionnaireSpaceListFragment) {
            injectQuestionnaireSpaceListFragment(questionnaireSpaceListFragment);
        }

        @Override
        public void inject(QuestionnaireAuditFragment questionnaireAuditFragment) {
            injectQuestionnaireAuditFragment(questionnaireAuditFragment);
        }

        @Override
        public void inject(QuestionsListFragment questionsListFragment) {
            injectQuestionsListFragment(questionsListFragment);
        }

        @Override
        public void inject(AddQuestionFragment addQuestionFragment) {
            injectAddQuestionFragment(addQuestionFragment);
        }

        @Override
        public void inject(SpacesWorkAllocationFragment spacesWorkAllocationFragment) {
            injectSpacesWorkAllocationFragment(spacesWorkAllocationFragment);
        }

        @Override
        public void inject(AddMaidForWorkActivity addMaidForWorkActivity) {
            injectAddMaidForWorkActivity(addMaidForWorkActivity);
        }

        @Override
        public void inject(ConsumptionDetailsActivity consumptionDetailsActivity) {
            injectConsumptionDetailsActivity(consumptionDetailsActivity);
        }

        @Override
        public void inject(ConsumptionOverviewListFragment consumptionOverviewListFragment) {
            injectConsumptionOverviewListFragment(consumptionOverviewListFragment);
        }

        @Override
        public void inject(GuestsListFragment guestsListFragment) {
            injectGuestsListFragment(guestsListFragment);
        }

        @Override
        public void inject(NotificationActivity notificationActivity) {
            injectNotificationActivity(notificationActivity);
        }

        @Override
        public void inject(GuestDetailsActivity guestDetailsActivity) {
            injectGuestDetailsActivity(guestDetailsActivity);
        }

        @Override
        public void inject(EditSpaceConsumptionFragment editSpaceConsumptionFragment) {
            injectEditSpaceConsumptionFragment(editSpaceConsumptionFragment);
        }

        @Override
        public void inject(EditAssignmentConsumptionFragment editAssignmentConsumptionFragment) {
            injectEditAssignmentConsumptionFragment(editAssignmentConsumptionFragment);
        }

        @Override
        public void inject(GuestSpaceFragment guestSpaceFragment) {
            injectGuestSpaceFragment(guestSpaceFragment);
        }

        @Override
        public void inject(NoticeboardListFragment noticeboardListFragment) {
            injectNoticeboardListFragment(noticeboardListFragment);
        }

        @Override
        public void inject(NoticeSeenDialog noticeSeenDialog) {
            injectNoticeSeenDialog(noticeSeenDialog);
        }

        @Override
        public void inject(NoticeAddFragment noticeAddFragment) {
            injectNoticeAddFragment(noticeAddFragment);
        }

        @Override
        public void inject(SelectUsersFragment selectUsersFragment) {
            injectSelectUsersFragment(selectUsersFragment);
        }

        @Override
        public void inject(SelectSpacesFragment selectSpacesFragment) {
            injectSelectSpacesFragment(selectSpacesFragment);
        }

        @Override
        public void inject(SelectGuestsFragment selectGuestsFragment) {
            injectSelectGuestsFragment(selectGuestsFragment);
        }

        @Override
        public void inject(FlexDialogNew flexDialogNew) {

        }

        /**
         * Sets the child's Firestore service alongside the parent's preferences and API.
         */
        private FacilityApplication injectFacilityApplication(FacilityApplication instance) {
            FacilityApplication_MembersInjector.injectFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FacilityApplication_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            FacilityApplication_MembersInjector.injectFacilityApi(instance, provideFacilityApiProvider.get());
            return instance;
        }

        /**
         * Same two fields that the parent sets for LoginActivity, taken from the same parent
         * providers.
         */
        private BaseActivity injectBaseActivity(BaseActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            return instance;
        }

        /**
         * Base-activity fields first, then the Firestore service and main-activity presenter. This
         * four-step sequence is repeated in each FirestoreActivity-based helper below, so a new
         * field added to either base must be added to every one of them.
         */
        private FirestoreActivity injectFirestoreActivity(FirestoreActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            return instance;
        }

        /**
         * Only the preferences field is set for a plain BaseFragment.
         */
        private BaseFragment injectBaseFragment(BaseFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested AddTaskPresenter.
         */
        private AddTaskActivity injectAddTaskActivity(AddTaskActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            AddTaskActivity_MembersInjector.injectPresenter(instance, addTaskPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested spaces presenter.
         */
        private SpacesFragment injectSpacesFragment(SpacesFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SpacesFragment_MembersInjector.injectSpacesPresenter(instance, spacesPresenter());
            return instance;
        }

        /**
         * Receives its own AssignmentsPresenter, separate from the one MainActivity gets.
         */
        private TasksFragment injectTasksFragment(TasksFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            TasksFragment_MembersInjector.injectAssignmentsPresenter(instance, assignmentsPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested space-details presenter.
         */
        private SpaceDetailsFragment injectSpaceDetailsFragment(SpaceDetailsFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SpaceDetailsFragment_MembersInjector.injectSpaceDetailsPresenter(instance, spaceDetailsPresenter());
            return instance;
        }

        /**
         * Beyond the four shared activity steps, MainActivity gets its own AssignmentsPresenter
         * plus the parent's interceptor and API, the same instances the HTTP stack was built with.
         */
        private MainActivity injectMainActivity(MainActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            MainActivity_MembersInjector.injectAssignmentPresenter(instance, assignmentsPresenter());
            MainActivity_MembersInjector.injectFacilityInterceptor(instance, provideInterceptorProvider.get());
            MainActivity_MembersInjector.injectFacilityApi(instance, provideFacilityApiProvider.get());
            return instance;
        }

        /**
         * Another separate AssignmentsPresenter call, distinct from those made for TasksFragment
         * and MainActivity.
         */
        private FilteredTaskListFragment injectFilteredTaskListFragment(FilteredTaskListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            FilteredTaskListFragment_MembersInjector.injectAssignmentsPresenter(instance, assignmentsPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested assignment-details presenter.
         */
        private AssignmentDetailedFragment injectAssignmentDetailedFragment(AssignmentDetailedFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            AssignmentDetailedFragment_MembersInjector.injectPresenter(instance, assignmentDetailsPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested assignment-codes presenter.
         */
        private AssignmentCodesFragment injectAssignmentCodesFragment(AssignmentCodesFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            AssignmentCodesFragment_MembersInjector.injectPresenter(instance, assignmentCodesPresenter());
            return instance;
        }

        /**
         * Sets the Firestore service field before the presenter, and both end up holding the same
         * per-child service instance.
         */
        private NotificationHubFragment injectNotificationHubFragment(NotificationHubFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            NotificationHubFragment_MembersInjector.injectService(instance, provideFacilityFirestoreServiceProvider.get());
            NotificationHubFragment_MembersInjector.injectPresenter(instance, notificationHubPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested hub-logs presenter.
         */
        private NotificationHubLogsFragment injectNotificationHubLogsFragment(NotificationHubLogsFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            NotificationHubLogsFragment_MembersInjector.injectPresenter(instance, notificationHubLogsPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then the lost-and-found details presenter.
         */
        private LoFoDetailsActivity injectLoFoDetailsActivity(LoFoDetailsActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            LoFoDetailsActivity_MembersInjector.injectLoFoDetailsPresenter(instance, loFoDetailsPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested AddLofoPresenter.
         */
        private AddLofoActivity injectAddLofoActivity(AddLofoActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            AddLofoActivity_MembersInjector.injectPresenter(instance, addLofoPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested list presenter.
         */
        private LofoListFragment injectLofoListFragment(LofoListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            LofoListFragment_MembersInjector.injectLofoListPresenter(instance, lofoListPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested categories presenter.
         */
        private LofoCategoriesFragment injectLofoCategoriesFragment(LofoCategoriesFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            LofoCategoriesFragment_MembersInjector.injectPresenter(instance, lofoCategoriesPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested questionnaires presenter.
         */
        private QuestionnaireOverviewFragment injectQuestionnaireOverviewFragment(QuestionnaireOverviewFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            QuestionnaireOverviewFragment_MembersInjector.injectQuestionnairesPresenter(instance, questionnairesPresenter());
            return instance;
        }

        /**
         * Base preferences, then the reference presenter, which carries the application object.
         */
        private QuestionnaireReferenceListFragment injectQuestionnaireReferenceListFragment(QuestionnaireReferenceListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            QuestionnaireReferenceListFragment_MembersInjector.injectQuestionnairesReferencePresenter(instance, questionnairesReferencePresenter());
            return instance;
        }

        /**
         * Base preferences, then the space presenter, which carries the application object.
         */
        private QuestionnaireSpaceListFragment injectQuestionnaireSpaceListFragment(QuestionnaireSpaceListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            QuestionnaireSpaceListFragment_MembersInjector.injectPresenter(instance, questionnairesSpacePresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested audit presenter.
         */
        private QuestionnaireAuditFragment injectQuestionnaireAuditFragment(QuestionnaireAuditFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            QuestionnaireAuditFragment_MembersInjector.injectQuestionnairesAuditPresenter(instance, questionnairesAuditPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested questions presenter.
         */
        private QuestionsListFragment injectQuestionsListFragment(QuestionsListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            QuestionsListFragment_MembersInjector.injectPresenter(instance, questionnaireQuestionsPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested add-question presenter.
         */
        private AddQuestionFragment injectAddQuestionFragment(AddQuestionFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            AddQuestionFragment_MembersInjector.injectPresenter(instance, addQuestionPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested work-allocation presenter.
         */
        private SpacesWorkAllocationFragment injectSpacesWorkAllocationFragment(SpacesWorkAllocationFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SpacesWorkAllocationFragment_MembersInjector.injectSpacesWorkAllocationPresenter(instance, spacesWorkAllocationPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested AddMaidPresenter.
         */
        private AddMaidForWorkActivity injectAddMaidForWorkActivity(AddMaidForWorkActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            AddMaidForWorkActivity_MembersInjector.injectPresenter(instance, addMaidPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested space-consumption presenter.
         */
        private ConsumptionDetailsActivity injectConsumptionDetailsActivity(ConsumptionDetailsActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            ConsumptionDetailsActivity_MembersInjector.injectSpaceConsumptionPresenter(instance, spaceConsumptionPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested overview presenter.
         */
        private ConsumptionOverviewListFragment injectConsumptionOverviewListFragment(ConsumptionOverviewListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            ConsumptionOverviewListFragment_MembersInjector.injectConsumptionOverviewPresenter(instance, consumptionsOverviewPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested guests presenter.
         */
        private GuestsListFragment injectGuestsListFragment(GuestsListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            GuestsListFragment_MembersInjector.injectGuestsPresenter(instance, guestsPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested notification presenter.
         */
        private NotificationActivity injectNotificationActivity(NotificationActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            NotificationActivity_MembersInjector.injectPresenter(instance, notificationPresenter());
            return instance;
        }

        /**
         * The four shared activity steps, then a newly requested general-info presenter.
         */
        private GuestDetailsActivity injectGuestDetailsActivity(GuestDetailsActivity instance) {
            BaseActivity_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            BaseActivity_MembersInjector.injectUploadManager(instance, provideUploadManagerProvider.get());
            FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, provideFacilityFirestoreServiceProvider.get());
            FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, providesMainActivityPresenterProvider.get());
            GuestDetailsActivity_MembersInjector.injectGeneralInfoPresenter(instance, guestGeneralInfoPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested add-edit consumption presenter.
         */
        private EditSpaceConsumptionFragment injectEditSpaceConsumptionFragment(EditSpaceConsumptionFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            EditSpaceConsumptionFragment_MembersInjector.injectPresenter(instance, addEditSpaceConsumptionPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested material-consumption presenter.
         */
        private EditAssignmentConsumptionFragment injectEditAssignmentConsumptionFragment(EditAssignmentConsumptionFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            EditAssignmentConsumptionFragment_MembersInjector.injectPresenter(instance, assignmentMaterialConsumptionActivityPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested guest-spaces presenter.
         */
        private GuestSpaceFragment injectGuestSpaceFragment(GuestSpaceFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            GuestSpaceFragment_MembersInjector.injectSpacesPresenter(instance, guestSpacesPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested noticeboard presenter.
         */
        private NoticeboardListFragment injectNoticeboardListFragment(NoticeboardListFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            NoticeboardListFragment_MembersInjector.injectMessageListPresenter(instance, noticeboardListPresenter());
            return instance;
        }

        /**
         * Unlike every other helper, no shared preferences are set; only the dialog presenter is
         * assigned.
         */
        private NoticeSeenDialog injectNoticeSeenDialog(NoticeSeenDialog instance) {
            NoticeSeenDialog_MembersInjector.injectDialogPresenter(instance, noticeSeenDialogPresenter());
            return instance;
        }

        /**
         * Base preferences, then a newly requested notice-add presenter.
         */
        private NoticeAddFragment injectNoticeAddFragment(NoticeAddFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            NoticeAddFragment_MembersInjector.injectNoticeAddPresenter(instance, noticeAddPresenter());
            return instance;
        }

        /**
         * The three selection helpers follow the same two steps, base preferences then a newly
         * requested presenter.
         */
        private SelectUsersFragment injectSelectUsersFragment(SelectUsersFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SelectUsersFragment_MembersInjector.injectPresenter(instance, selectUsersPresenter());
            return instance;
        }

        private SelectSpacesFragment injectSelectSpacesFragment(SelectSpacesFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SelectSpacesFragment_MembersInjector.injectPresenter(instance, selectSpacesPresenter());
            return instance;
        }

        private SelectGuestsFragment injectSelectGuestsFragment(SelectGuestsFragment instance) {
            BaseFragment_MembersInjector.injectSharedPreferences(instance, providesSharedPreferencesProvider.get());
            SelectGuestsFragment_MembersInjector.injectPresenter(instance, selectGuestsPresenter());
            return instance;
        }
    }

}
