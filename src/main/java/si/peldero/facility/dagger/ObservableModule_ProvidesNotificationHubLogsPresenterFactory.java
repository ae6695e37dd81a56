/*
 * Supplies a NotificationHubLogsPresenter by handing a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences to ObservableModule.providesNotificationHubLogsPresenter, fetching them from
 * providers whenever get() runs. The static providesNotificationHubLogsPresenter makes the module
 * call and checks that the presenter is non-null before returning it.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.notificationhub.NotificationHubLogsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesNotificationHubLogsPresenterFactory
    implements Provider {
  /**
   * Module that owns providesNotificationHubLogsPresenter.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesNotificationHubLogsPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NotificationHubLogsPresenter get() {
    // Providers are consulted in the order api, Firestore service, preferences; any exception they
    // throw propagates.
    return providesNotificationHubLogsPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static NotificationHubLogsPresenter providesNotificationHubLogsPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Throws NullPointerException on a null module result.
    return Preconditions.checkNotNullFromProvides(
        instance.providesNotificationHubLogsPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
