/*
 * Creates a NotificationPresenter by pulling a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences from providers and passing them to
 * ObservableModule.providesNotificationPresenter. get() is the lazy entry that resolves the
 * providers. The static providesNotificationPresenter takes resolved values, calls the module and
 * refuses null.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.notification.ui.NotificationPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesNotificationPresenterFactory
    implements Provider {
  /**
   * Target module for providesNotificationPresenter.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesNotificationPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NotificationPresenter get() {
    // Three provider lookups, then one module call, on every invocation.
    return providesNotificationPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static NotificationPresenter providesNotificationPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // NullPointerException is thrown if the module returns null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesNotificationPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
