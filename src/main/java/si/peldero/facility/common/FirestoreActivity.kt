/*
 * Base activity that sets up its layout, then either starts the Firestore session and waits for
 * the presenter's data, or finishes at once when the session already exists or isn't wanted. Both
 * paths end with the same three steps: the subclass hook onFirestoreInitialed runs, initRelay
 * emits true, and the doc sync listener restarts. On the loading path these steps run when the
 * presenter calls showData. Fragments wait for that signal through fragmentSubscribe, and a second
 * relay carries developer option changes to its subscribers.
 */
package si.peldero.facility.common

import android.os.Bundle
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.Event
import si.peldero.common.preferences.getDeveloperOptionWriteAssignmentLogs
import si.peldero.common.preferences.getDeveloperOptionWriteSpaceLogs
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.facility.DeveloperOptionsActivity
import si.peldero.facility.FacilityApplication
import si.peldero.facility.main.MainActivityContract
import si.peldero.facility.main.MainActivityData
import si.peldero.facility.main.MainActivityPresenter
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.api.FirestoreUtil

abstract class FirestoreActivity :
    BaseActivity(),
    MainActivityContract.View {

    /**
     * Both lateinit fields are read in onCreate and invalidateData, and reading either before it
     * is set throws UninitializedPropertyAccessException; the isXInitialized properties below let
     * callers check first.
     */
    open lateinit var mainActivityPresenter: MainActivityPresenter
    open lateinit var facilityFirestoreService: FacilityFirestoreService

    protected open var shouldInitFirestore: Boolean = true

    /**
     * A BehaviorRelay keeps its latest value, so a fragment that subscribes after the session is
     * ready still gets true at once instead of waiting.
     */
    private val initRelay: BehaviorRelay<Boolean> = BehaviorRelay.create()
    private val developerOptionsChangedRelay: BehaviorRelay<DeveloperOptionsActivity.ResultParams> = BehaviorRelay.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(layoutId)
        onContentViewCreated()
        // The session is started once per service, so an activity created after another has
        // initialized it takes the else branch and reuses it.
        if (shouldInitFirestore && !facilityFirestoreService.initialized) {
            if (!isLoading()) {
                startLoading()
            }
            // User, realm, facility and both log flags are read from shared preferences only at
            // this moment, so values saved later do not reach this session until it is destroyed
            // and started again.
            facilityFirestoreService.initFirestoreRequests(
                getUserId(sharedPreferences),
                getFirestoreRealm(sharedPreferences),
                getSelectedFacilityId(sharedPreferences),
                getDeveloperOptionWriteSpaceLogs(sharedPreferences),
                getDeveloperOptionWriteAssignmentLogs(sharedPreferences)
            )

            // The result comes back through showData, or through showError on failure.
            mainActivityPresenter.loadData(this, savedInstanceState)
        } else {
            onFirestoreInitialed(savedInstanceState)
            initRelay.accept(true)
            FirestoreUtil.restartDocSyncListener()
        }
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        mainActivityPresenter.attachView(this)
    }

    override fun onStart() {
        mainActivityPresenter.attachView(this)
        super.onStart()
    }

    /** The shared presenter and Firestore session end with the logout, so the next login loads its own user. */
    override fun invalidateData() {
        super.invalidateData()
        mainActivityPresenter.invalidate()
        facilityFirestoreService.destroyFirestore()
    }

    open fun applyTheme() {
    }

    abstract val layoutId: Int

    open fun onContentViewCreated() {
    }

    abstract fun onFirestoreInitialed(savedInstanceState: Bundle?)

    override fun onStartLoading() {
        startLoading()
    }

    /**
     * A load error keeps the loading state on screen and passes the cause to the presenter's
     * logout.
     */
    override fun showError(cause: Throwable) {
        if (!isLoading()) {
            startLoading()
        }
        mainActivityPresenter.logout(baseContext, cause, false)
    }

    override fun updateGuestCount(count: Int) {
    }

    override fun updateNotificationsCount(count: Int) {
    }

    override fun updateNoticeboardMessagesCount(count: Int) {
    }

    override fun onShowNotificationActivity(event: Event) {
    }

    /**
     * These are the same three steps, in the same order, as the else branch of onCreate, so the
     * subclass has set up its UI before fragments waiting on initRelay run their blocks.
     */
    override fun showData(data: MainActivityData, bundle: Bundle?) {
        this.stopLoading()
        onFirestoreInitialed(bundle)
        initRelay.accept(true)
        FirestoreUtil.restartDocSyncListener()
    }

    protected val isMainActivityPresenterInitialized: Boolean
        get() = this::mainActivityPresenter.isInitialized

    protected val isFacilityFirestoreServiceInitialized: Boolean
        get() = this::facilityFirestoreService.isInitialized

    /**
     * The caller owns the returned Disposable and must dispose it; each later true on the relay
     * runs initBlock again, on the main thread.
     */
    open fun fragmentSubscribe(initBlock: () -> Unit): Disposable {
        return initRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ initBlock() })
    }

    fun notifyDeveloperOptionsChanged(developerOptions: DeveloperOptionsActivity.ResultParams) {
        developerOptionsChangedRelay.accept(developerOptions)
    }

    /**
     * This works like fragmentSubscribe: the relay replays the last options sent, so a subscriber
     * added after a change still receives them.
     */
    fun subscribeToDeveloperOptionsChanges(initBlock: (DeveloperOptionsActivity.ResultParams) -> Unit): Disposable {
        return developerOptionsChangedRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ initBlock(it) })
    }
}
