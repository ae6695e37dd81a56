/*
 * Returns a NotificationHubPresenter made by ObservableModule.providesNotificationHubPresenter
 * from a FacilityApi, a FacilityFirestoreService and SharedPreferences. The factory only stores
 * the module and the three providers. get() resolves the providers per call, and the static
 * providesNotificationHubPresenter applies the non-null check to the module's result.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.notificationhub.NotificationHubPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesNotificationHubPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Preferences provider, resolved per call like the services.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesNotificationHubPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NotificationHubPresenter get() {
    // No presenter is cached, so each call reaches the module again.
    return providesNotificationHubPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static NotificationHubPresenter providesNotificationHubPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null presenter triggers NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(
        instance.providesNotificationHubPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
