/*
 * Yields a SpaceConsumptionPresenter: get() pulls a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences from their providers and hands them to the static
 * provideSpaceConsumptionPresenter. That method calls
 * ObservableModule.provideSpaceConsumptionPresenter and checks the result for null. Constructing
 * the factory does nothing beyond storing the module and the providers.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.consumption.details.SpaceConsumptionPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideSpaceConsumptionPresenterFactory
    implements Provider {
  /**
   * Owner of provideSpaceConsumptionPresenter; if it is null, get() fails with
   * NullPointerException at the module call.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideSpaceConsumptionPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public SpaceConsumptionPresenter get() {
    // Values come from the providers at call time, so a provider that yields a new object each
    // time gives each presenter its own.
    return provideSpaceConsumptionPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static SpaceConsumptionPresenter provideSpaceConsumptionPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Returns the module's presenter as is when non-null; a null result throws
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.provideSpaceConsumptionPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
