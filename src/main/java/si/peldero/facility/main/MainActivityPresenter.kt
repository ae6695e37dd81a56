package si.peldero.facility.main

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.Facility
import si.peldero.common.models.FlexRealm
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Settings
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.notification.NotificationModalType
import si.peldero.facility.spaces.filter.Filter
import si.peldero.facility.util.checkForInternetConnection
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import si.peldero.network.upload.UploadManager

import timber.log.Timber

/**
 * Presenter for the main screen: loads realm, user, facilities and reservations once, then keeps
 * Settings, translations, guest and notification counts current from Firestore relays.
 */
class MainActivityPresenter(
    private val application: FacilityApplication,
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    private val uploadManager: UploadManager,
    sharedPreferences: SharedPreferences
) :
    BasePresenter<MainActivityContract.View>(facilityApi, sharedPreferences) {

    private val mainObservableDispatcher = newSingleThreadDispatcher()
    private val settingsObservableDispatcher = newSingleThreadDispatcher()

    internal var defaultRealm: FlexRealm? = null
    private var userFacilities: List<Facility> = emptyList()
    private var guestCount: Int = 0
    internal var defaultUser: DefaultFlexUser? = null
    private var isDataLoaded = false
    private var context: Context? = null
    private var data: MutableLiveData<MainActivityData> = MutableLiveData()

    /**
     * context stays null when the view is not a Context, which disables translation overrides.
     */
    override fun attachView(mvpView: MainActivityContract.View) {
        super.attachView(mvpView)
        context = mvpView as? Context
    }

    internal fun handleRealmTransformation(realm: FlexRealm, user: DefaultFlexUser) {
        when {
            // reservation attributes changed
            realm.hasChange(128L) -> {
                // Attributes without a key are dropped, and a null map gives an empty list, which
                // clears the previous values.
                val attributes = realm.reservation_attributes?.values?.mapNotNull { attribute ->
                    val key = attribute.key ?: return@mapNotNull null

                    Filter.ReservationAttribute(
                        attribute.id,
                        key,
                        attribute.getShortTitle(user.id_language)
                    )
                } ?: emptyList()

                Filter.ReservationAttribute.setValues(attributes)
            }
        }
    }

    internal fun handleDefaultUserTransformation(user: DefaultFlexUser) {
        when {
            // user group changed
            user.hasChange(2048L) -> {
                user.userGroup?.let { userGroup ->
                    when {
                        userGroup.hasChange(1L) -> {
                            Settings.userGroupId = userGroup.id
                            AssignmentSettings.userGroupId = userGroup.id
                        }

                    }

                    when {
                        userGroup.hasChange(16L) -> {
                            AssignmentSettings.assignmentStates = userGroup.assignment_states
                        }
                    }
                }

                // The flag is cleared even when userGroup is null, so the same change is not
                // handled again on the next emission.
                user.clearChange(2048L)
            }
        }

        when {
            // user facility changed
            user.hasChange(8192L) -> {
                user.userFacility?.let { userFacility ->
                    when {
                        userFacility.hasChange(32L) -> {
                            // Until the realm is loaded, facility settings are parsed against an
                            // empty map.
                            val settings = defaultRealm?.settings ?: emptyMap()

                            Settings.parseData(
                                settings,
                                userFacility.settings
                            )
                        }
                    }

                    when {
                        userFacility.hasChange(64L) -> {
                            val assignmentSettings = defaultRealm?.assignment_settings ?: emptyMap()

                            AssignmentSettings.parseData(
                                assignmentSettings,
                                userFacility.assignment_settings
                            )
                        }
                    }

                    when {
                        userFacility.hasChange(8L) -> {
                            Settings.spaces_lang = userFacility.spaces_lang
                                ?.toList()
                                ?.sortedBy {
                                    // sortedBy places entries with no title for the user's
                                    // language first, and toMap keeps the sorted order.
                                    it.second[user.id_language.toString()]
                                }
                                ?.toMap()
                        }
                    }

                    when {
                        userFacility.hasChange(16L) -> {
                            Settings.storage_spaces_lang = userFacility.storage_spaces_lang
                                ?.toList()
                                ?.sortedBy {
                                    it.second[user.id_language.toString()]
                                }
                                ?.toMap()
                        }
                    }
                }

                user.clearChange(8192L)
            }
        }

        when {
            // user language changed
            user.hasChange(4096L) -> {
                user.userLanguage?.let { userLanguage ->
                    val translations = userLanguage.translations

                    when {
                        // With no attached Context the override is skipped, yet the flag is still
                        // cleared below, so it is not retried on reattach.
                        translations != null && userLanguage.hasChange(64L) -> {
                            context?.let {
                                TranslationUtil.override(it, translations)
                            }
                        }
                        else -> {}
                    }
                }

                user.clearChange(4096L)
            }
        }
    }

    private fun listenToDefaultUserChanges() {
        val defaultUserDisposable = firestoreService.defaultUserChangedBehaviourRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                settingsObservableDispatcher.launchOn {
                    defaultUser = user

                    handleDefaultUserTransformation(user)
                }
            }, {
                mvpView?.showError(it)
            })

        subscriptions.add(defaultUserDisposable)
    }

    private fun listenToRealmChanges() {
        val realmChangesDisposable = firestoreService.realmChangedBehaviourRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ changeObject ->
                settingsObservableDispatcher.launchOn {
                    changeObject.changedObject?.let { flexRealm ->
                        defaultRealm = flexRealm

                        // Realm attributes need the user's language, so they are skipped until a
                        // default user is known.
                        defaultUser?.let { user ->
                            handleRealmTransformation(flexRealm, user)
                        }
                    }
                }
            }, {
                mvpView?.showError(it)
            })

        subscriptions.add(realmChangesDisposable)
    }

    fun loadData(activity: FirestoreActivity, savedInstanceState: Bundle?) {

        // Updates reach the view only while the activity is active; postValue may be called from
        // any thread.
        data.observe(activity, Observer {
            mvpView?.showData(it, savedInstanceState)
        })

        // Locals let the nullable vars be smart-cast for the check below.
        val realmValue = defaultRealm
        val userValue = defaultUser

        // On a repeat call after a full load, the cached data is re-posted and no new
        // subscriptions are made.
        if (
            isDataLoaded &&
            realmValue != null &&
            userValue != null
        ) {
            data.postValue(
                MainActivityData(
                    realmValue,
                    userValue,
                    userFacilities,
                    guestCount
                )
            )
            return
        }

        mvpView?.onStartLoading()

        // zip pairs the nth emission of all five sources, so nothing is shown until each has
        // emitted at least once; the Boolean from initialLoadRelay only gates the result and is
        // otherwise ignored.
        val loadDataDisposable =
            Observable.zip(
                firestoreService.realmObservable,
                firestoreService.defaultUserObservable,
                firestoreService.facilityListBehaviorRelay,
                firestoreService.reservationsObservable,
                firestoreService.initialLoadRelay,
                Function5<FlexRealm, DefaultFlexUser, List<Facility>, List<Reservation>, Boolean, MainActivityData> { realm, defaultUser, facilityList, reservationList, _ ->
                    this@MainActivityPresenter.defaultRealm = realm
                    this@MainActivityPresenter.defaultUser = defaultUser
                    this@MainActivityPresenter.userFacilities = facilityList.toList()

                    Timber.i("MainActivityPresenter: loadData")

                    // Translations are cleared before handleDefaultUserTransformation so that only
                    // the current language's overrides are applied afterwards.
                    TranslationUtil.clear()

                    // Both fields are assigned above first, because
                    // handleDefaultUserTransformation reads defaultRealm when parsing facility
                    // settings.
                    handleRealmTransformation(realm, defaultUser)
                    handleDefaultUserTransformation(defaultUser)

                    guestCount = 0

                    // Only checked-in, due-in and due-out reservations count, so stays with 2 and
                    // 3 guests give 5.
                    reservationList.filter {
                        it.status == ReservationStatus.CHECKED_IN.id
                                || it.status == ReservationStatus.DUE_IN.id
                                || it.status == ReservationStatus.DUE_OUT.id
                    }.forEach {
                        guestCount += it.guest_count
                    }

                    // This must run after the transformations, since it reads Settings values they
                    // have just parsed; commit = true writes synchronously on the computation
                    // thread.
                    sharedPreferences.edit(commit = true) {
                        putBoolean(
                            "pref_show_reservations_in_minibar_consumption",
                            Settings.enable_space_consumption_on_reservation == "1"
                        )
                        // Underscores become hyphens, so "en_US" is stored as "en-US".
                        putString(
                            "pref_locale_currency",
                            Settings.locale_currency?.replace("_", "-")
                        )
                        putString(
                            "pref_time_date_locale",
                            defaultUser.userLanguage?.locale?.replace(
                                "_",
                                "-"
                            )
                        )
                        putString("pref_locale_timezone", Settings.timezone)
                        // A missing user group is stored as the text "null", because the template
                        // formats the nullable id.
                        putString("pref_user_group_id", "${defaultUser.userGroup?.id}")
                    }

                    isDataLoaded = true

                    return@Function5 MainActivityData(
                        realm,
                        defaultUser,
                        facilityList,
                        guestCount
                    )
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    data.postValue(it)

                    // Change listeners start only after a successful load, so defaultUser and
                    // defaultRealm are already set when the first change arrives.
                    listenToDefaultUserChanges()
                    listenToRealmChanges()
                }, {
                    FirebaseCrashlytics.getInstance().recordException(it)

                    mvpView?.showError(it)
                })

        subscriptions.add(loadDataDisposable)

        val updateReservationCountDisposable =
            firestoreService.reservationsObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Counts are computed on one thread, and the view is updated only when the
                    // total differs from the cached one.
                    mainObservableDispatcher.launchOn {
                        val guestCount = it
                            .filter { reservation ->
                                reservation.status == ReservationStatus.CHECKED_IN.id
                                        || reservation.status == ReservationStatus.DUE_IN.id
                                        || reservation.status == ReservationStatus.DUE_OUT.id
                            }
                            .sumBy { reservation ->
                                reservation.guest_count
                            }

                        if (guestCount != this@MainActivityPresenter.guestCount) {
                            this@MainActivityPresenter.guestCount = guestCount

                            withMainContext {
                                mvpView?.updateGuestCount(this@MainActivityPresenter.guestCount)
                            }
                        }
                    }
                }, {
                    mvpView?.showError(it)
                })

        subscriptions.add(updateReservationCountDisposable)

        val generalErrorDisposable =
            firestoreService.generalErrorObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mvpView?.onLogout(it, false)
                }, {
                    mvpView?.showError(it)
                })

        subscriptions.add(generalErrorDisposable)

    }

    fun observeNotifications(userId: Long) {

        val notificationsDisposable =
            firestoreService.eventsListBehaviourRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mainObservableDispatcher.launchOn {
                    val events = it
                        .filter { eventsListBehaviour ->
                        eventsListBehaviour.isUserRecipient(userId) && !eventsListBehaviour.isRead(
                            userId
                        )
                    }

                    val groupedEvents = events.groupBy { event ->
                        event.recipients[userId.toString()]?.modalType
                    }

                    // An escalation always wins; a quick assignment is shown only if that menu
                    // item exists. Only the first event of the chosen group is shown.
                    val event =
                        groupedEvents.get(NotificationModalType.Escalation.type)?.firstOrNull()
                            ?: if (firestoreService.hasMenuItem("quick-assignments") == true) {
                                groupedEvents.get(NotificationModalType.QuickAssignment.type)
                                    ?.firstOrNull()
                            } else null

                    if (event != null) {
                        withMainContext {
                            mvpView?.onShowNotificationActivity(event)
                        }
                    }

                    // The badge counts every unread event for the user, not only the one shown.
                    withMainContext {
                        mvpView?.updateNotificationsCount(events.size)
                    }
                }
            }

        subscriptions.add(notificationsDisposable)
    }

    fun observeNoticeMessages(userId: Long) {

        val noticeMessagesDisposable =
            firestoreService.noticeboardMessagesListBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { events ->
                    mainObservableDispatcher.launchOn {
                        // Only messages addressed to the user and not yet read by them are
                        // counted.
                        val unreadCount = events.count {
                            it.isUserRecipient(userId) && !it.isRead(userId)
                        }

                        withMainContext {
                            mvpView?.updateNoticeboardMessagesCount(unreadCount)
                        }
                    }
                }

        subscriptions.add(noticeMessagesDisposable)
    }

    fun retrySendingAttachments() {

        // The listener gives the upload manager the application's connectivity check and ping.
        uploadManager.start(object : UploadManager.NetworkListener {
            override fun isNetworkConnected(): Boolean {
                return application.checkForInternetConnection()
            }

            override fun forceNetworkCheck() {
                application.forceNetworkPing()
            }
        })

    }

    fun pauseSendingAttachment() {
        uploadManager.stop()
    }

    override fun detachView() {
        context = null

        super.detachView()
    }

    /**
     * A fresh MutableLiveData means observers of the old instance get no further data; running
     * subscriptions are not disposed here.
     */
    fun invalidate() {
        isDataLoaded = false
        defaultUser = null
        defaultRealm = null
        userFacilities = emptyList()
        guestCount = 0
        isDataLoaded = false
        data = MutableLiveData()
    }
}
