/*
 * Fills five fields of a NotificationActivity from five providers. Four are set through static
 * setters of BaseActivity_MembersInjector and FirestoreActivity_MembersInjector: the shared
 * preferences and upload manager first, then the Firestore service and MainActivityPresenter. Only
 * after those is the activity's own NotificationPresenter set by this class. The static create
 * method is a factory taking the same arguments as the constructor.
 */
package si.peldero.facility.notification.ui;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.facility.common.BaseActivity_MembersInjector;
import si.peldero.facility.common.FirestoreActivity_MembersInjector;
import si.peldero.facility.main.MainActivityPresenter;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class NotificationActivity_MembersInjector implements MembersInjector<NotificationActivity> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<UploadManager> uploadManagerProvider;

  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;

  private final Provider<MainActivityPresenter> mainActivityPresenterProvider;

  private final Provider<NotificationPresenter> presenterProvider;

  public NotificationActivity_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<UploadManager> uploadManagerProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<MainActivityPresenter> mainActivityPresenterProvider,
      Provider<NotificationPresenter> presenterProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.mainActivityPresenterProvider = mainActivityPresenterProvider;
    this.presenterProvider = presenterProvider;
  }

  /**
   * Returns the interface type, so callers depend only on MembersInjector; the five providers must
   * be passed in the constructor's parameter order, and since each has a distinct type a mix-up
   * fails to compile.
   */
  public static MembersInjector<NotificationActivity> create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<UploadManager> uploadManagerProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<MainActivityPresenter> mainActivityPresenterProvider,
      Provider<NotificationPresenter> presenterProvider) {
    return new NotificationActivity_MembersInjector(sharedPreferencesProvider, uploadManagerProvider, facilityFirestoreServiceProvider, mainActivityPresenterProvider, presenterProvider);
  }

  @Override
  public void injectMembers(NotificationActivity instance) {
    // Fields handled by the other two injectors are set first through their static setters, so if
    // one of those providers throws, the NotificationPresenter is never set.
    BaseActivity_MembersInjector.injectSharedPreferences(instance, sharedPreferencesProvider.get());
    BaseActivity_MembersInjector.injectUploadManager(instance, uploadManagerProvider.get());
    FirestoreActivity_MembersInjector.injectFacilityFirestoreService(instance, facilityFirestoreServiceProvider.get());
    FirestoreActivity_MembersInjector.injectMainActivityPresenter(instance, mainActivityPresenterProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(NotificationActivity instance,
      NotificationPresenter presenter) {
    instance.presenter = presenter;
  }
}
