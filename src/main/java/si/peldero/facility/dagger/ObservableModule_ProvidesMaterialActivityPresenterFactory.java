/*
 * Supplies an AssignmentMaterialConsumptionActivityPresenter, a type from the si.peldero.network
 * package. It resolves a FacilityApi, a FacilityFirestoreService and SharedPreferences and calls
 * ObservableModule.providesMaterialActivityPresenter with them. get() does the resolving, and the
 * static providesMaterialActivityPresenter does the module call and the non-null check.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.AssignmentMaterialConsumptionActivityPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesMaterialActivityPresenterFactory
    implements Provider {
  /**
   * Module instance whose providesMaterialActivityPresenter supplies the result.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesMaterialActivityPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AssignmentMaterialConsumptionActivityPresenter get() {
    // Every call queries the providers again; no presenter is held between calls.
    return providesMaterialActivityPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static AssignmentMaterialConsumptionActivityPresenter providesMaterialActivityPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Throws NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesMaterialActivityPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
