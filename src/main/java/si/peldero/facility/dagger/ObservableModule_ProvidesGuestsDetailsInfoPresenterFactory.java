/*
 * Produces a GuestGeneralInfoPresenter via ObservableModule.providesGuestsDetailsInfoPresenter,
 * fed a FacilityApi, a FacilityFirestoreService and SharedPreferences drawn from providers when
 * get() runs. The static helper of the same name makes the module call and throws on a null
 * result, so whenever get() returns, the presenter is non-null.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.guests.details.GuestGeneralInfoPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesGuestsDetailsInfoPresenterFactory
    implements Provider {
  /**
   * Module that owns providesGuestsDetailsInfoPresenter; a null module makes get() fail.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesGuestsDetailsInfoPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public GuestGeneralInfoPresenter get() {
    // Dependencies are fetched in the order api, Firestore service, preferences on every call.
    return providesGuestsDetailsInfoPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static GuestGeneralInfoPresenter providesGuestsDetailsInfoPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Passes a non-null presenter through and throws NullPointerException otherwise.
    return Preconditions.checkNotNullFromProvides(
        instance.providesGuestsDetailsInfoPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
