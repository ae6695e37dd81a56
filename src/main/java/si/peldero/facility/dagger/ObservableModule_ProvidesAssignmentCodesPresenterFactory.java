/*
 * Makes an AssignmentCodesPresenter available by resolving a FacilityApi, a
 * FacilityFirestoreService and SharedPreferences from their providers and handing them to
 * ObservableModule.providesAssignmentCodesPresenter. The static providesAssignmentCodesPresenter
 * makes the call and the null check, so get() and any direct caller share the same rule.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.tasks.add.code.AssignmentCodesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesAssignmentCodesPresenterFactory
    implements Provider {
  /**
   * Module delegate; the factory adds nothing beyond resolving the inputs and checking the output.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesAssignmentCodesPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AssignmentCodesPresenter get() {
    // Each invocation queries all three providers again and calls the module again.
    return providesAssignmentCodesPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static AssignmentCodesPresenter providesAssignmentCodesPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null presenter from the module is turned into NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.providesAssignmentCodesPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
