/*
 * Supplies a GuestSpacesPresenter by passing a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences to ObservableModule.providesGuestSpacesPresenter, resolving them from
 * providers on each get(). The static providesGuestSpacesPresenter wraps the module call with a
 * non-null check and accepts already-resolved values, so callers that hold the dependencies can
 * skip the providers.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.guests.details.GuestSpacesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesGuestSpacesPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Stored unresolved; get() is the only place it is queried.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesGuestSpacesPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public GuestSpacesPresenter get() {
    // No caching: two get() calls mean two module calls.
    return providesGuestSpacesPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static GuestSpacesPresenter providesGuestSpacesPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A NullPointerException replaces a null module result.
    return Preconditions.checkNotNullFromProvides(
        instance.providesGuestSpacesPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
