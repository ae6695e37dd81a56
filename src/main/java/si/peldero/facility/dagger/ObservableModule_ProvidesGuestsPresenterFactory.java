/*
 * Returns a GuestsPresenter created by ObservableModule.providesGuestsPresenter from a
 * FacilityApi, a FacilityFirestoreService and SharedPreferences. get() resolves the three
 * providers each time, and the static providesGuestsPresenter makes the module call and the null
 * check.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.guests.GuestsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesGuestsPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  /**
   * Lazily resolved dependency; an exception from its get() propagates out of this factory's get()
   * unchanged.
   */
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesGuestsPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public GuestsPresenter get() {
    // The three provider lookups and the module call repeat on every invocation.
    return providesGuestsPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static GuestsPresenter providesGuestsPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null result throws NullPointerException rather than reaching the caller.
    return Preconditions.checkNotNullFromProvides(
        instance.providesGuestsPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
